/*
 * Holds the single shared search engine that feeds camera frames or bitmaps into a face search
 * processor. initSearchParams stores the builder and warns by toast about out-of-range settings.
 * It then builds a FaceSearchDetector for N_SEARCH_1, or a SearchProcessor otherwise, on a
 * background coroutine. The run methods forward frames to that processor, or post a tip job on the
 * main thread while it is still null. stopSearchProcess releases the processor and clears the
 * builder, and an identity check on the builder keeps an init that finishes late from installing
 * its processor after a stop or a newer init.
 */
package com.ai.face.faceSearch.search

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageProxy
import app.face.search.FaceFeatureSearch
import app.facesearch.BaseFaceDetector
import app.facesearch.FaceSearchDetector
import app.facesearch.SearchEngineResetTipJob
import app.facesearch.SearchEngineStartTipJob
import app.facesearch.SearchProcessor
import com.ai.face.faceSearch.searchByFeature.IFeatureSearch
import com.ai.face.lib.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

class FaceSearchEngine private constructor() {
    @Volatile
    private var searchInstance: IFeatureSearch? = null
    /**
     * Null until the background build in initSearchParams finishes, and null again after
     * stopSearchProcess; every run method checks it first.
     */
    private var faceSearchProcess: BaseFaceDetector? = null
    @JvmField
    var searchProcessBuilder: SearchProcessBuilder? = null


    fun getFeatureSearcher(context: Context): IFeatureSearch {
        if (searchInstance == null) {
            synchronized(this) {
                if (searchInstance == null)// 双重检验防止并发
                    searchInstance = FaceFeatureSearch(context.applicationContext)
            }
        }
        // searchInstance is never reset here, so every call returns the same searcher, built from
        // the first caller's application context.
        return searchInstance!!
    }

    fun initSearchParams(searchProcessBuilder: SearchProcessBuilder) {
        this.searchProcessBuilder = searchProcessBuilder
        if (this.searchProcessBuilder?.context == null) {
            throw Exception("Context is null")
        }

        // Other Context types only get a toast and a log; initialization still continues.
        if (!((this.searchProcessBuilder?.context is Activity) || (this.searchProcessBuilder?.context is Application))) {
            Toast.makeText(
                this.searchProcessBuilder?.context,
                R.string.context_type_error,
                Toast.LENGTH_SHORT
            ).show()
            Log.e("FaceAISDK", "Context Type should be Activity Context")
        }

        val threshold = searchProcessBuilder.threshold
        // Example: 0.9 passes silently, while 0.8 shows a toast but is still kept and used as
        // given.
        if (!(threshold in 0.85f..0.95f)) {
            Toast.makeText(
                this.searchProcessBuilder?.context,
                R.string.search_threshold_scope_tips,
                Toast.LENGTH_SHORT
            ).show()
        }

        val searchIntervalTime = searchProcessBuilder.searchIntervalTime
        // The accepted range is 0 to 9000 inclusive; 9001 or a negative value only triggers a
        // toast.
        if (0 > searchIntervalTime || searchIntervalTime >= 9001) {
            Toast.makeText(
                this.searchProcessBuilder?.context,
                R.string.search_interval_time_scope_tips,
                Toast.LENGTH_SHORT
            ).show()
        }

        // Until this coroutine assigns the processor, frames sent to the run methods are dropped
        // with a tip.
        CoroutineScope(Dispatchers.Default).launch {
            val process =
                if (searchProcessBuilder.searchType == SearchProcessBuilder.SearchType.N_SEARCH_1) {
                    FaceSearchDetector(searchProcessBuilder)
                } else {
                    SearchProcessor(searchProcessBuilder)
                }
            // A stop or a newer init that came first keeps this processor out, and it is released.
            synchronized(this@FaceSearchEngine) {
                if (this@FaceSearchEngine.searchProcessBuilder === searchProcessBuilder) faceSearchProcess = process
                else process.release()
            }
        }
    }

    @Deprecated(message = "use runSearchWithImageProxy")
    @Suppress("unused")
    fun runSearch(imageProxy: ImageProxy, margin: Int) {
        if (faceSearchProcess == null) {
            MainScope().launch { SearchEngineStartTipJob(this@FaceSearchEngine).run() }
            return
        }
        faceSearchProcess?.allocateBitmap(imageProxy, margin)
    }


    fun runSearchWithBitmap(rgbBitmap: Bitmap) {
        if (faceSearchProcess == null) {
            MainScope().launch { SearchEngineResetTipJob(this@FaceSearchEngine).run() }
            return
        }
        faceSearchProcess?.processFrame(rgbBitmap, null)
    }

    fun runSearchWithIR(irBitmap: Bitmap, rgbBitmap: Bitmap) {
        if (faceSearchProcess == null) {
            MainScope().launch { SearchEngineResetTipJob(this@FaceSearchEngine).run() }

            return
        }
        faceSearchProcess?.processFrame(rgbBitmap, irBitmap)
    }

    fun runSearchWithImageProxy(imageProxy: ImageProxy, margin: Int) {
        runSearch(imageProxy, margin)
    }

    /**
     * Shares the engine's monitor with the check in initSearchParams. A stop that runs before that
     * check makes it release the new processor, and a stop that runs after it releases the
     * installed one.
     */
    @Synchronized
    fun stopSearchProcess() {
        faceSearchProcess?.release()
        faceSearchProcess = null
        searchProcessBuilder = null
    }

    companion object {
        // 确保instance可见性和有序性
        @Volatile
        private var instance: FaceSearchEngine? = null

        @JvmStatic
        fun getInstance() =
            instance ?: synchronized(FaceSearchEngine::class.java) {
                instance ?: FaceSearchEngine().also { instance = it }
            }
    }
}
