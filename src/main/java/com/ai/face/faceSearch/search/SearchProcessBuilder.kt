/*
 * Holds the fixed settings of a face search session. The Builder takes the context, lifecycle
 * owner and callback up front and defaults the rest; create copies every value into read-only
 * properties, so later builder changes don't reach a built instance.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import androidx.lifecycle.LifecycleOwner

/**
 * Parameters of a search session, made with [Builder].
 */
class SearchProcessBuilder private constructor(builder: Builder) {
    val context: Context = builder.context
    val owner: LifecycleOwner = builder.owner
    val callBack: SearchProcessCallBack = builder.callBack
    val threshold: Float = builder.threshold
    val searchIntervalTime: Long = builder.searchIntervalTime
    val searchType: SearchType = builder.searchType
    val needNirLiveness: Boolean = builder.needNirLiveness
    val isCallBackAllMatch: Boolean = builder.isCallBackAllMatch
    val cameraType: Int = builder.cameraType

    /** N_SEARCH_1 finds one face in the library; M_SEARCH_N names every face of the frame. */
    enum class SearchType { N_SEARCH_1, M_SEARCH_N }

    class Builder(
        internal val context: Context,
        internal val owner: LifecycleOwner,
        internal val callBack: SearchProcessCallBack
    ) {
        /**
         * A Builder given only setThreshold(0.9f) still creates with a 2000 ms interval,
         * N_SEARCH_1, no NIR liveness, no all-match reporting and camera type 0.
         */
        internal var threshold = 0.88f
        internal var searchIntervalTime = 2000L
        internal var searchType = SearchType.N_SEARCH_1
        internal var needNirLiveness = false
        internal var isCallBackAllMatch = false
        internal var cameraType = 0

        /**
         * Setters return the builder itself through apply, so calls chain before create.
         */
        fun setThreshold(threshold: Float) = apply { this.threshold = threshold }

        /** Milliseconds that search pauses after a report. */
        fun setSearchIntervalTime(ms: Long) = apply { searchIntervalTime = ms }

        fun setSearchType(type: SearchType) = apply { searchType = type }

        fun setNeedNirLiveness(need: Boolean) = apply { needNirLiveness = need }

        fun setCallBackAllMatch(all: Boolean) = apply { isCallBackAllMatch = all }

        fun setCameraType(type: Int) = apply { cameraType = type }

        fun create() = SearchProcessBuilder(this)
    }
}
