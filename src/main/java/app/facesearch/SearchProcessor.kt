/*
 * Runs face search on camera frames. allocateBitmap copies each ImageProxy into a reused bitmap,
 * and processFrame hands that bitmap to the detector pipeline with a FrameCallback. The busy flag
 * admits one frame at a time: it is set before detection and cleared on the main thread, either by
 * matchResultUpdate or by the threshold rejection in matchFaces. Frames are also dropped until
 * enabled turns true after the library loads.
 */
package app.facesearch

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import android.util.Log
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import com.ai.face.faceSearch.utils.FaceSearchResult

/**
 * 人脸检测类
 */
class SearchProcessor(processBuilder: SearchProcessBuilder) : BaseFaceDetector(processBuilder) {
    /**
     * SupervisorJob keeps one failing child from cancelling the other coroutines; release cancels
     * the whole scope.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Drops the frame while a previous one is still in flight or the library is not ready;
     * startTime goes into FrameCallback along with this processor.
     */
    override fun processFrame(rgbBitmap: Bitmap, nirFrame: Bitmap?) {
        if (busy || !enabled) {
            return
        }
        busy = true
        val startTime = System.currentTimeMillis()

        detectorPipeline.detect(
            true,
            rgbBitmap,
            FrameCallback(
                this,
                startTime
            )
        )
    }

    /**
     * busy is set first so frames that arrive during teardown are dropped; cancelling scope stops
     * coroutines still running on it.
     */
    override fun release() {
        busy = true
        faceEngine.release()
        detectorPipeline.release()
        scope.cancel()
        busy = true
    }

    override fun allocateBitmap(proxy: ImageProxy, rotationDegrees: Int) {
        if (busy || !enabled) {
            // Closing the dropped proxy frees the camera buffer so CameraX can deliver the next
            // image.
            proxy.close()
            return
        }

        super.allocateBitmap(proxy, rotationDegrees)

        DataConvertUtils.copyProxyToBitmap(proxy, reusableBitmap)
        // null is passed for the second frame, so only the RGB bitmap is searched.
        processFrame(reusableBitmap,null)
    }

    companion object {
        /**
         * Reports the scored faces of one frame, runs the usage gate and frees the processor for
         * the next frame. Runs on the main thread.
         */
        @JvmStatic
        fun matchResultUpdate(
            processStartTime: Long,
            searchProcessor: SearchProcessor,
            faceDetectResults: ArrayList<Pair<FaceSearchResult, Bitmap>>
        ) {
            val builder = searchProcessor.processBuilder
            Log.d("FaceSearch", "M:N search took ${System.currentTimeMillis() - processStartTime} ms")
            // Only the FaceSearchResult half of each pair is reported, together with the
            // processor's bitmap.
            builder.callBack.onFaceMatched(faceDetectResults.map { it.first }, searchProcessor.bitmap)
            // getInstance runs first because enforceUsageLimit reads the singleton store and the
            // companion fields that getInstance sets.
            SearchConfig.getInstance(builder.context)
            SearchConfig.enforceUsageLimit(builder.context, builder)
            // busy is cleared last, so the next frame is admitted only after the callback and the
            // gate have run.
            searchProcessor.busy = false
        }

        /**
         * 人脸搜索比对
         * @param searchProcessor SearchProcessor 人脸搜索处理器实例
         * @param faceDetectResults ArrayList<Pair<FaceSearchResult, Bitmap>> 人脸检测结果列表
         * @param processStartTime Long 开始处理的时间戳
         */
        @JvmStatic
        suspend fun matchFaces(
            searchProcessor: SearchProcessor,
            faceDetectResults: ArrayList<Pair<FaceSearchResult, Bitmap>>,
            processStartTime: Long
        ) {
            val threshold = searchProcessor.processBuilder.threshold
            // A threshold outside 0..1 reports tip 5 and frees the processor without scoring any
            // face.
            if (threshold !in 0f..1f) {
                withContext(Dispatchers.Main) {
                    searchProcessor.processBuilder.callBack.onProcessTips(5)
                    searchProcessor.busy = false
                }
                return
            }

            faceDetectResults.forEach { detectedInfo ->
                val resultToUpdate = detectedInfo.first
                val faceBitmap = detectedInfo.second
                val faceEmbedding = searchProcessor.faceEngine.croppedBitmap2Embedding(faceBitmap)
                // Starting at the threshold means an entry must beat it strictly. With threshold
                // 0.8 and similarities 0.7, 0.85, 0.83, the second entry wins with 0.85. With no
                // winner, faceName stays empty and faceScore equals the threshold.
                var maxSimilarity = searchProcessor.processBuilder.threshold
                var matchedName = ""
                for (libraryItem in searchProcessor.faceLibrary) {
                    val similarity = searchProcessor.faceEngine.evaluateSimilarityByEmbedding(
                        faceEmbedding, libraryItem.embedding
                    )
                    if (similarity > maxSimilarity) {
                        matchedName = libraryItem.faceID
                        maxSimilarity = similarity
                    }

                    // A similarity above 0.95 ends the scan for this face early, keeping the best
                    // entry found so far.
                    if (similarity > 0.95f){
                        break
                    }
                }

                resultToUpdate.faceName = matchedName
                resultToUpdate.faceScore = maxSimilarity
            }

            // Switches to Main for reporting, where matchResultUpdate invokes the callbacks and
            // clears busy.
            withContext(Dispatchers.Main) {
                matchResultUpdate(
                    processStartTime,
                    searchProcessor,
                    faceDetectResults
                )
            }
        }
    }
}
