/*
 * Receives search session events; each method has an empty body, so an event with no override is
 * simply dropped.
 */
package com.ai.face.faceSearch.search

import android.graphics.Bitmap
import com.ai.face.faceSearch.utils.FaceSearchResult

/**
 * Search results and tips. Override only what the screen needs.
 */
abstract class SearchProcessCallBack {
    open fun onProcessTips(tips: Int) {}

    open fun onFaceBrightness(brightness: Float) {}

    open fun onMostSimilar(faceID: String, score: Float, bitmap: Bitmap) {}

    open fun onFaceMatched(matchedResults: List<FaceSearchResult>, searchBitmap: Bitmap) {}

    /**
     * Takes the boxes of a frame's faces before they are matched, as FrameCallback sends them.
     */
    open fun onFaceDetected(result: List<FaceSearchResult>) {}
}
