/*
 * Single-method contract turning a feature string into one FeatureSearchResult.
 */
package com.ai.face.faceSearch.searchByFeature

interface IFeatureSearch {
    fun search(faceFeature: String): FeatureSearchResult
}
