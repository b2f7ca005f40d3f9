/*
 * Holds the state shared by face-search detectors: app context, engine, detection pipeline, a face
 * library, a reusable frame bitmap, a 192-float embedding buffer and a busy flag. Construction
 * launches a main-dispatcher coroutine running LoadFaceLibLambda with this detector, and
 * subclasses supply processFrame and release.
 */
package app.facesearch

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import app.face.detect.FaceDetectorPipeline
import app.facedb.FaceDao
import app.facedb.FaceLibEntry
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.SearchProcessBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseFaceDetector(val processBuilder: SearchProcessBuilder) {
    val context: Context
    val faceEngine: FaceAISDKEngine
    val detectorPipeline: FaceDetectorPipeline
    lateinit var faceLibrary: List<FaceLibEntry>
    var enabled: Boolean = false
    lateinit var reusableBitmap: Bitmap
    var currentEmbedding: FloatArray
    /**
     * Volatile so a busy write made on one thread is seen by the next frame's check on another
     * thread.
     */
    @Volatile
    var busy: Boolean = false
    var faceDbDao: FaceDao? = null

    init {
        this.context = processBuilder.context.applicationContext
        this.faceEngine = FaceAISDKEngine.getInstance(processBuilder.context)
        this.currentEmbedding = FloatArray(192)
        this.detectorPipeline = FaceDetectorPipeline.getInstance(1, 0.2f)
        // The launched block runs after the constructor returns, so faceLibrary, being lateinit,
        // throws if read before it is assigned.
        CoroutineScope(Dispatchers.Main).launch { LoadFaceLibLambda(this@BaseFaceDetector)() }
    }

    val bitmap: Bitmap
        get() {
            return this.reusableBitmap
        }

    open fun allocateBitmap(imageProxy: ImageProxy, rotation: Int) {
        // The bitmap is sized once from the first frame, with sides swapped for 90 or 270 degrees
        // (640x480 at 90 gives 480x640), and later frames reuse it.
        if (!::reusableBitmap.isInitialized) {
            val rotation: Int = imageProxy.getImageInfo().rotationDegrees
            var w = imageProxy.width
            var h = imageProxy.height
            if (rotation == 90 || rotation == 270) {
                w = imageProxy.height
                h = imageProxy.width
            }
            reusableBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        }
    }

    abstract fun processFrame(rgbBitmap: Bitmap, nirFrame: Bitmap?)

    abstract fun release()
}
