/*
 * When run, sends tip code 0 to the engine's search callback, and does nothing if the process
 * builder or its callback is null.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchEngine

class SearchEngineResetTipJob(private val engine: FaceSearchEngine) {
    fun run() {
        val processBuilder = engine.searchProcessBuilder
        if (processBuilder != null) {
            val callBack = processBuilder.callBack
            if (callBack != null) {
                callBack.onProcessTips(0)
            }
        }
    }
}
