package app.face.detect;

import android.graphics.Bitmap;

import com.google.mlkit.vision.face.Face;

/**
 * Receives one frame's detection from {@link FaceDetectorPipeline}: for each face
 * onFaceDetected(face, frame) then onFaceFrame(face, crop of its box); with no face both get null.
 */
public interface FaceDetectorListener {

    void onFaceDetected(Face face, Bitmap frame);

    void onFaceFrame(Face face, Bitmap faceBitmap);

    void onError(String message);

    /**
     * Called once after every face of a frame has been delivered, when all faces were asked for.
     */
    default void onFrameDone(Bitmap frame) {
    }
}
