/*
 * Loads the stored face library into a BaseFaceDetector and keeps it in step with the
 * match_many_log table. It reports tip 0, binds faceDbDao, then observes Room LiveData over a raw
 * select. Each emission replaces faceLibrary and reports tip 1, then either reports -1 for an
 * empty list or sets enabled so frames get processed.
 */
package app.facesearch

import androidx.room.RoomSQLiteQuery
import app.facedb.FaceDaoImpl
import app.facedb.FaceRecordLoader
import com.ai.face.core.db.DatabaseManger

/**
 * 加载本地人脸库逻辑 参数：无 返回：无
 */
internal class LoadFaceLibLambda(
    private var processor: BaseFaceDetector
) {
    suspend operator fun invoke() {
        processor.processBuilder.callBack.onProcessTips(0)

        processor.faceDbDao =
            DatabaseManger.getInstance(processor.context).verifyLogDao
        // The cast throws ClassCastException unless verifyLogDao is a FaceDaoImpl.
        val dao = processor.faceDbDao as FaceDaoImpl
        val query = RoomSQLiteQuery.acquire("select * from match_many_log ", 0)
        dao.database.invalidationTracker
            .createLiveData(arrayOf("match_many_log"), false, FaceRecordLoader(dao, query))
            .observe(processor.processBuilder.owner) { data ->
                processor.faceLibrary = data.toList()

                processor.processBuilder.callBack.onProcessTips(1)

                if (processor.faceLibrary.isEmpty()) {
                    processor.processBuilder.callBack.onProcessTips(-1)
                } else {
                    processor.enabled = true
                }
            }
    }
}
