/*
 * Finds the stored face most similar to a given feature string by a linear scan over every record
 * returned by verifyLogDao.
 */
package app.face.search

import android.content.Context
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.searchByFeature.FeatureSearchResult
import com.ai.face.faceSearch.searchByFeature.IFeatureSearch

public class FaceFeatureSearch(
    public val context: Context
) : IFeatureSearch {

    /**
     * Returns (0, "", false) when the table is empty or the feature string cannot be converted.
     * Otherwise the third argument is true, with the best score and its faceID.
     */
    override fun search(faceFeature: String): FeatureSearchResult {
        val faceList = DatabaseManger.getInstance(context).verifyLogDao.getAll()
        val result: FeatureSearchResult
        if (faceList.isEmpty()) {
            result = FeatureSearchResult(0.0f, "", false)
        } else {
            val client = FaceAISDKEngine.getInstance(context)
            val vector = try {
                client.faceFeature2Array(faceFeature)
            } catch (e: Exception) {
                e.printStackTrace()
                return FeatureSearchResult(0.0f, "", false)
            }

            //取人脸库中相似度最高的人脸
            var maxSimilarity = 0.0f
            var userId: String = ""
            // The strict less-than keeps the earliest face on ties. If no similarity exceeds 0,
            // userId stays "" while the third argument is still true. Example: scores 0.4, 0.7,
            // 0.7 select the second face.
            for (face in faceList) {
                val embedding: FloatArray = face.embedding

                val similarity = client.evaluateSimilarityByEmbedding(vector, embedding)

                if (maxSimilarity < similarity) {
                    maxSimilarity = similarity
                    userId = face.faceID
                }
            }
            result = FeatureSearchResult(maxSimilarity, userId, true)
        }
        return result
    }


}
