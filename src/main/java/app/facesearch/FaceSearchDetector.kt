/*
 * Concrete detector that owns the per-search state that FaceMatchListener reads and writes.
 * allocateBitmap copies a camera frame into the reusable bitmap and passes it to processFrame.
 * processFrame marks busy and starts detection with a new listener, and release sets busy so later
 * frames are ignored.
 */
package app.facesearch

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.utils.FaceSearchResult

class FaceSearchDetector(processBuilder: SearchProcessBuilder) :
    BaseFaceDetector(processBuilder) {
    val searchBuilder: SearchProcessBuilder = processBuilder
    var matchedFaceId = ""
    var lastMatchTime = 0L
    var nextSearchTime = 0L
    var stableStartTime = 0L
    var bestScore = 0f
    val detectedFaces = ArrayList<FaceSearchResult>(1)
    val allMatches = ArrayList<FaceSearchResult>()
    var brightnessPending = true
    var lastTipTime = 0L

    override fun processFrame(rgbBitmap: Bitmap, nirFrame: Bitmap?) {
        // Frames are dropped while one is in flight; enabled starts false, so nothing runs until
        // it is set.
        if (this.busy || !this.enabled) return
        this.busy = true
        // The bitmap reference is shared with the listener, and the shorter side becomes the
        // minimum face size.
        reusableBitmap = rgbBitmap
        val minSize: Int = Math.min(rgbBitmap.width, rgbBitmap.height)
        detectorPipeline.detect(false,
            rgbBitmap,
            FaceMatchListener(this, minSize, nirFrame, rgbBitmap))
    }

    override fun release() {
        busy = true
        faceEngine.release()
        detectorPipeline.reset()
        bestScore = 0f
        matchedFaceId = ""
    }


    override fun allocateBitmap(imageProxy: ImageProxy, rotation: Int) {
        if(busy || !enabled){return}
        super.allocateBitmap(imageProxy, rotation)
        DataConvertUtils.copyProxyToBitmap(imageProxy, bitmap)
        processFrame(bitmap, null)
    }
}
