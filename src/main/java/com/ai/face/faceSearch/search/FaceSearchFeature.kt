package com.ai.face.faceSearch.search

/**
 * A stored face as the library hands it out: the feature in its string form and its labels.
 */
class FaceSearchFeature {
    var faceID: String? = null
    var faceFeature: String? = null
    var tag: String? = null
    var group: String? = null
    var updateTime: Long = 0
}
