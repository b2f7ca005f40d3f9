/*
 * Receives the NIR liveness detection result. A found face clears brightnessPending, while no face
 * resets stability, sends tip 8 and releases busy. The frame and error callbacks do nothing.
 */
package app.facesearch

import android.graphics.Bitmap
import app.face.detect.FaceDetectorListener
import com.google.mlkit.vision.face.Face

class NirLivenessListener(private val detector: FaceSearchDetector) : FaceDetectorListener {
    override fun onFaceFrame(face: Face?, bitmap: Bitmap?) {
    }

    override fun onFaceDetected(face: Face?, bitmap: Bitmap?) {
        if (face == null) {
            detector.stableStartTime = 0
            detector.searchBuilder.callBack.onProcessTips(8)
            detector.busy = false
        } else {
            detector.brightnessPending = false
        }
    }

    override fun onError(msg: String) {
        //不处理
    }
}
