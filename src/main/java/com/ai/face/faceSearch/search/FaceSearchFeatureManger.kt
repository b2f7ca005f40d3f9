/*
 * Reads and writes stored face features through the Room DAO, converting between the string
 * feature form handled by FeatureConverter and FaceLibEntry rows that hold a float embedding. Bulk
 * inserts, deletes and clearing launch on an IO coroutine and return at once, so their return
 * values count rows queued rather than rows written. Single inserts and queries run on the
 * caller's thread and block on the database; two of them cast faceDao to FaceDaoImpl to drive its
 * RoomDatabase and insert adapter directly. Stored entries go back to FaceSearchFeature beans
 * through convertEntryToFeatureBean.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import android.database.Cursor
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import app.facedb.FaceDao
import app.facedb.FaceDaoImpl
import com.ai.face.core.db.DatabaseManger
import app.facedb.FaceLibEntry
import app.facedb.FeatureConverter
import app.facesearch.FeatureManagerLoadJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic
import java.nio.ByteBuffer
import java.nio.FloatBuffer

/**
 * 本地人脸特征 CRUD 操作
 */

class FaceSearchFeatureManger private constructor(context: Context) {
    companion object {
        @Volatile
        @JvmField
        var instance: FaceSearchFeatureManger? = null
        @JvmStatic
        fun getInstance(context: Context): FaceSearchFeatureManger = instance ?: synchronized(FaceSearchFeatureManger::class.java) {
            instance ?: FaceSearchFeatureManger(context).also { instance = it }
        }
    }

    /**
     * Only the application context reaches the database manager, and the constructor parameter is
     * not stored as a property.
     */
    @JvmField
    val faceDao: FaceDao = DatabaseManger.getInstance(context.applicationContext).verifyLogDao

    /**
     * 清空底库所有的人脸Embedding
     */
    fun clearAllFaceFaceFeature() {
        // Clearing is handed to FeatureManagerLoadJob on the IO dispatcher, and the call returns
        // before that job finishes.
        CoroutineScope(Dispatchers.IO).launch { FeatureManagerLoadJob(this@FaceSearchFeatureManger).run() }
    }

    /**
     * 根据 FaceID 删除底库指定的人脸Embedding
     *
     * @param faceID 人脸 FaceID
     */
    fun deleteFaceFaceFeature(faceID: String) {
        CoroutineScope(Dispatchers.IO).launch { faceDao.deleteById(faceID) }
    }

    /**
     * 根据 FaceID faceFeatrue 新增指定的人脸Embedding
     *
     * @param faceID        人脸 FaceID
     * @param faceFeature   人脸Face Feature
     * @param updateTime    入库时间
     * @param tag           人脸标签  比如员工工号，学生学号，自定义字符等
     * @param group         人脸分组   比如部门名称，班级名，VIP 类型等
     */

    fun insertFaceFeature(faceID: String, faceFeature: String, updateTime: Long, tag: String?, group: String?) {
        val entry = FaceLibEntry(faceID, FeatureConverter.parseFeature(faceFeature), updateTime, tag, group)
        val daoImpl = faceDao as FaceDaoImpl
        daoImpl.database.assertNotSuspendingTransaction()
        // Runs on the calling thread. If insert throws, endTransaction runs without
        // setTransactionSuccessful and the write is rolled back.
        daoImpl.database.beginTransaction()
        try {
            daoImpl.insertAdapter.insert(entry)
            daoImpl.database.setTransactionSuccessful()
        } finally {
            daoImpl.database.endTransaction()
        }
    }

    /**
     * 以 Json 字符串整体添加Face Feature
     *
     * @param jsonStrList  人脸特征列表的Json字符串格式
     *
     * @return 返回待写入底库的数量
     *
     */
    fun insertFeatures(jsonStrList: String): Int {
        // Parsing happens on the caller's thread. The List overload then filters the beans and
        // launches its own IO write, so the returned size counts parsed beans: three beans with
        // one lacking a faceID return 3, while two rows are written.
        val beans = FeatureConverter.parseSearchEmbeddings(jsonStrList)
        CoroutineScope(Dispatchers.IO).launch { insertFeatures(beans) }
        return beans.size
    }

    /**
     * 获取本地库里所有的人脸Face Feature,
     *
     * @return 返回 List<FaceSearchFeature>
     *
     */

    fun queryAllFaceFaceFeature(): List<FaceSearchFeature> {
        val list = faceDao.getAll()
        val result: MutableList<FaceSearchFeature> = mutableListOf()
        if (list.isNotEmpty()) {
            list.forEach {
                val bean = it?.convertEntryToFeatureBean()
                if (bean != null) {
                    result.add(bean)
                }
            }
        }
        return result
    }

    /**
     *  根据 FaceID 获取 FaceSearchFeature Bean
     */
    fun queryFaceFeatureByID(faceID: String): FaceSearchFeature? {
        val daoImpl = faceDao as FaceDaoImpl
        // Query objects come from Room's pool and must be released, which the finally block does
        // after the cursor is closed.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM match_many_log WHERE faceID = ?", 1)
        query.bindString(1, faceID)
        daoImpl.database.assertNotSuspendingTransaction()
        val cursor: Cursor = query(daoImpl.database, query, false, null)
        val entry: FaceLibEntry?
        try {
            val faceIDIndex = getColumnIndexOrThrow(cursor, "faceID")
            val tagIndex = getColumnIndexOrThrow(cursor, "tag")
            val groupIndex = getColumnIndexOrThrow(cursor, "group")
            val embeddingIndex = getColumnIndexOrThrow(cursor, "embedding")
            val updateTimeIndex = getColumnIndexOrThrow(cursor, "updateTime")
            // Only the first matching row is read; no match gives a null result.
            entry = if (cursor.moveToFirst()) {
                val id = if (cursor.isNull(faceIDIndex)) null else cursor.getString(faceIDIndex)
                val tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                val group = if (cursor.isNull(groupIndex)) null else cursor.getString(groupIndex)
                val blob = if (cursor.isNull(embeddingIndex)) null else cursor.getBlob(embeddingIndex)
                // embedding 以 float 数组的字节形式存储
                val embedding = if (blob == null) {
                    null
                } else {
                    // ByteBuffer reads big-endian by default and four bytes make one float, so a
                    // 512-byte blob yields 128 floats; leftover bytes beyond a multiple of four
                    // are ignored.
                    val buffer: FloatBuffer = ByteBuffer.wrap(blob).asFloatBuffer()
                    val floats = FloatArray(buffer.limit())
                    buffer.get(floats)
                    floats
                }
                val updateTime = cursor.getLong(updateTimeIndex)
                FaceLibEntry(id, embedding, updateTime, tag, group)
            } else {
                null
            }
        } finally {
            cursor.close()
            query.release()
        }
        return entry?.convertEntryToFeatureBean()
    }

    /**
     * 添加List<FaceSearchFeature> 整体添加Face Feature
     *
     * @param faceFeatures  List<FaceSearchFeature>
     *
     * @return 返回待写入底库的数量
     *
     */
    fun insertFeatures(faceFeatures: List<FaceSearchFeature?>): Int {
        val list: MutableList<FaceLibEntry> = mutableListOf()
        if (faceFeatures.isNotEmpty()) {
            faceFeatures.forEach { face ->
                val embedding = if (face != null && face.faceID != null) {
                    FeatureConverter.parseFeature(face.faceFeature)
                } else {
                    null
                }

                if (face != null && embedding != null && embedding.isNotEmpty()) {
                    // Missing values are filled in: an updateTime of 0 or less becomes the current
                    // time, and a null tag or group becomes "default".
                    val entry = FaceLibEntry(
                        face.faceID!!,
                        embedding,
                        if (face.updateTime <= 0) System.currentTimeMillis() else face.updateTime,
                        face.tag ?: "default",
                        face.group ?: "default"
                    )
                    list.add(entry)
                }
            }
        }

        val daoImpl = faceDao as FaceDaoImpl
        // runInTransaction writes the whole list or none of it, and the method returns the
        // filtered count before that write completes.
        CoroutineScope(Dispatchers.IO).launch { daoImpl.database.runInTransaction { daoImpl.insertAdapter.insert(list) } }
        return list.size
    }
}

/**
 * Reverses the storage mapping, turning the float embedding back into the feature string with
 * FeatureConverter.formatFeature.
 */
private fun FaceLibEntry.convertEntryToFeatureBean(): FaceSearchFeature {
    val feature = FaceSearchFeature()
    feature.faceID = faceID
    feature.tag = tag
    feature.group = group
    feature.updateTime = updateTime
    feature.faceFeature = FeatureConverter.formatFeature(embedding)
    return feature
}
