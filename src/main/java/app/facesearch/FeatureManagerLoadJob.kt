package app.facesearch

import app.facedb.FaceDaoImpl
import com.ai.face.faceSearch.search.FaceSearchFeatureManger

class FeatureManagerLoadJob(private val featureManager: FaceSearchFeatureManger) {
    fun run() {
        // Deletes every stored face; the cast throws unless faceDao is a FaceDaoImpl.
        val faceDao = featureManager.faceDao
        (faceDao as FaceDaoImpl).deleteAll()
    }
}
