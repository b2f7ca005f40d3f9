/*
 * Listener for one frame detected with all faces requested: it keeps each face's box and crop in
 * delivery order and clears the processor's busy flag when the frame has no face or detection
 * fails. At frame end it reports the boxes, then starts matching in the processor's scope.
 */
package app.facesearch

import android.graphics.Bitmap
import android.util.Log
import app.face.detect.FaceDetectorListener
import com.ai.face.faceSearch.utils.FaceSearchResult
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.launch

/**
 * Collects every face of one M:N frame with its crop, reports the boxes, then matches them all.
 */
class FrameCallback(private val processor: SearchProcessor, private val startTime: Long) :
    FaceDetectorListener {
    /**
     * Only ever appended, so each frame needs a new instance.
     */
    private val faces = ArrayList<Pair<FaceSearchResult, Bitmap>>()

    override fun onFaceDetected(face: Face?, frame: Bitmap?) {
        if (face == null) {
            processor.busy = false
        } else if (frame != null) {
            processor.reusableBitmap = frame
        }
    }

    override fun onFaceFrame(face: Face?, faceBitmap: Bitmap?) {
        if (face != null && faceBitmap != null) {
            // Starts with an empty name and score 0, FaceSearchResult's no-match state.
            faces.add(Pair(FaceSearchResult(face.boundingBox, "", 0f), faceBitmap))
        }
    }

    override fun onFrameDone(frame: Bitmap) {
        if (faces.isEmpty()) return
        processor.processBuilder.callBack.onFaceDetected(faces.map { it.first })
        processor.scope.launch { SearchProcessor.matchFaces(processor, faces, startTime) }
    }

    override fun onError(message: String) {
        processor.busy = false
        Log.e("FaceAIDetector", message)
    }
}
