/*
 * Wraps a feature manager; running it calls deleteAll on that manager's face DAO.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

class FeatureManagerLoadJob(private val featureManager: FaceSearchFeatureManger) {
    fun run() {
        // Deletes every stored face.
        featureManager.faceDao.deleteAll()
    }
}
