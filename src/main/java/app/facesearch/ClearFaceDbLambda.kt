/*
 * Suspends while the feature's faceDao runs deleteAll; callers invoke the instance like a
 * function.
 */
package app.facesearch

import com.ai.face.faceSearch.search.Image2FaceFeature

/**
 * 清空人脸库逻辑 参数：无 返回：无
 */
internal class ClearFaceDbLambda(
    private var feature: Image2FaceFeature
) {
    suspend operator fun invoke() {
        feature.faceDao.deleteAll()
    }
}
