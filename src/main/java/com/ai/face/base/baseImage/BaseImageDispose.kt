package com.ai.face.base.baseImage

import android.content.Context
import android.graphics.Bitmap
import app.face.detect.FaceDetectorPipeline

/**
 * Checks frames for an enrolment photo: size, open eyes and a straight head held for a second.
 * faceMode picks the pose limits (see FaceDetectHandler).
 */
class BaseImageDispose(val context: Context, val faceMode: Int, val callback: BaseImageCallBack?) {
    @Volatile
    var processing = false
    var lastTipTime = 0L
    var _startTime = 0L
    var converted: Bitmap? = null
    var _stableSince = 0L
    var pauseUntilMs = 0L
    var finishedCompleted = false
    private val pipeline = FaceDetectorPipeline.getInstance(1, 0.1f)

    /** Frames are skipped while one is in work, after completion and during a pause. */
    fun dispose(bitmap: Bitmap) {
        if (processing || finishedCompleted || System.currentTimeMillis() < pauseUntilMs) return
        processing = true
        pipeline.detect(false, bitmap, FaceDetectHandler(this, bitmap))
    }
}
