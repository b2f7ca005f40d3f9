/*
 * Result of one feature lookup: similarity, face id, success flag.
 */
package com.ai.face.faceSearch.searchByFeature

class FeatureSearchResult(val similarity: Float, val faceID: String, val isSuccess: Boolean)
