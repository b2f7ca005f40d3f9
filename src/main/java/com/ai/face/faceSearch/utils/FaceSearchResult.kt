package com.ai.face.faceSearch.utils

import android.graphics.Rect

/**
 * A face found in a frame: its box, and the library face it matched with the score (empty name
 * when none).
 */
class FaceSearchResult(val rect: Rect, var faceName: String, var faceScore: Float)
