/*
 * Detector listener bound to one VerifyProcess, whose shared flags it changes from inside the
 * detector callbacks.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.mlkit.vision.face.Face;

import app.face.detect.FaceDetectorListener;

/**
 * Only onFaceFrame changes state. The other callbacks do nothing or just log.
 */
public final class VerifyFaceListener implements FaceDetectorListener {
    public final VerifyProcess owner;

    public VerifyFaceListener(VerifyProcess owner) {
        this.owner = owner;
    }

    @Override
    public final void onFaceDetected(Face result, Bitmap rgbBitmap) {
    }

    @Override
    public final void onFaceFrame(Face face, Bitmap rgbBitmap) {
        // No face for more than 200 ms since lastFaceTime sends tip -31 and sets isBusy and
        // isPaused, so processFrame drops frames until reset() clears both. Because reset() sets
        // lastFaceTime to 0, the first frame without a face already qualifies.
        if (face==null&&System.currentTimeMillis() - owner.lastFaceTime > 200) {
            owner.callback.onProcessTips(-31);
            owner.isBusy=true;
            owner.isPaused=true;
        }
    }

    @Override
    public final void onError(String error) {
        Log.e("FaceAIDetector", error);
    }


}
