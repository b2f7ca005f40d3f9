/*
 * Turns face bitmaps into feature strings and removes stored face images together with their
 * database records. getFaceFeatureByBitmap extracts a feature directly with FaceAISDKEngine when
 * the bitmap is already a 112x112 crop. Otherwise it runs a single-face detection pipeline whose
 * result reaches the caller's Callback through FeatureExtractCallback. The delete methods remove
 * files on the caller's thread and launch DAO cleanup lambdas on an IO coroutine; the database is
 * reached through the faceDao getter, which looks the manager up again on each access.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import app.facesearch.ClearFaceDbLambda
import app.facesearch.DeleteFaceFileLambda
import app.facedb.FaceDao
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.engine.FaceAISDKEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic
import app.face.detect.FaceDetectorPipeline
import java.io.File

/**
 *  从人脸图片 抽取人脸 Feature
 *
 */

class Image2FaceFeature private constructor(context: Context) {
    @JvmField
    val appContext: Context = context.applicationContext

    // 供后台任务与回调使用
    internal val faceDao: FaceDao
        get() = DatabaseManger.getInstance(appContext).verifyLogDao

    internal val mobileFaceNet: FaceAISDKEngine
        get() = FaceAISDKEngine.getInstance(appContext)

    companion object {
        @Volatile
        @JvmField
        var instance: Image2FaceFeature? = null

        @JvmStatic
        fun getInstance(context: Context): Image2FaceFeature {
            return instance ?: synchronized(this) {
                instance ?: Image2FaceFeature(context).also { instance = it }
            }
        }
    }

    /**
     * 递归删除文件或目录
     */
    private fun deleteFileTree(file: File) {
        // Children are deleted first because File.delete fails on a non-empty directory; a null
        // from listFiles leaves that directory's contents in place.
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteFileTree(it) }
        }
        if (file.exists()) {
            file.delete()
        }
    }


    /**
     * 删除所有添加的人脸图片
     * @param path 保存图片的目录
     */
    fun clearFaceImages(path: String): Boolean {
        // The database clear is launched before the file deletion and whatever its outcome. The
        // return value only tells whether path existed, not whether every file was removed.
        CoroutineScope(Dispatchers.IO).launch { ClearFaceDbLambda(this@Image2FaceFeature)() }

        val deleteFile = File(path)
        return if (deleteFile.exists()) {
            deleteFileTree(deleteFile)
            true
        } else {
            false
        }
    }

    /**
     * 删除指定的人脸图片
     * @param pathName 保存于本地的绝对路径
     */
    @Suppress("unused")
    fun deleteFaceImage(pathName: String): Boolean {
        val deleteFile = File(pathName)
        // The record cleanup runs only after the file is actually deleted, and it receives just
        // the file name, not the full path.
        return if (deleteFile.exists() && deleteFile.delete()) {
            val name = deleteFile.name
            CoroutineScope(Dispatchers.IO).launch { DeleteFaceFileLambda(this@Image2FaceFeature, name)() }
            true
        } else {
            false
        }
    }

    /**
     * 人脸图片 提取人脸特征
     * @param originBitmap 原始人脸 Bitmap, 112*112 的图视为已裁剪好的人脸，其余先经过人脸检测
     * @param faceID 人脸id
     * @param callBack 回调提取结果
     */

    fun getFaceFeatureByBitmap(originBitmap: Bitmap, faceID: String, callBack: Callback) {
        //已经裁剪好的人脸
        if (originBitmap.width == 112 && originBitmap.height == 112) {
            // This path calls back synchronously on the caller's thread; a null or empty feature
            // string goes to onFailed.
            val faceFeature =
                FaceAISDKEngine.getInstance(appContext).croppedBitmap2Feature(originBitmap)
            if (TextUtils.isEmpty(faceFeature)) {
                Log.e("Image2FaceFeature", "Feature extraction failed (null)")
                callBack.onFailed("Feature extraction failed")
            } else {
                callBack.onSuccess(originBitmap, faceID, faceFeature!!)
            }
            return
        }

        // 人脸检测：最多人脸数 1，人脸质量阈值 0.1F
        val detector = FaceDetectorPipeline.getInstance(1, 0.1F)

        // The result is delivered later through FeatureExtractCallback, which gets the caller's
        // callback, this instance and the faceID.
        detector.detect(
            false,
            originBitmap,
            FeatureExtractCallback(callBack, this, faceID)
        )

    }

    interface Callback {
        fun onFailed(msg: String)
        fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String)
    }
}
