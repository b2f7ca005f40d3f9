/*
 * Suspends while the feature's faceDao deletes the record keyed by the fileName given at
 * construction.
 */
package app.facesearch

import com.ai.face.faceSearch.search.Image2FaceFeature

internal class DeleteFaceFileLambda(
    private var feature: Image2FaceFeature,
    private var fileName: String
) {
    suspend operator fun invoke() {
        feature.faceDao.deleteById(fileName)
    }
}
