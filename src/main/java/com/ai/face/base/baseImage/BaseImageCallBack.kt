package com.ai.face.base.baseImage

import android.graphics.Bitmap

/**
 * Results of the enrolment quality check in [BaseImageDispose].
 */
abstract class BaseImageCallBack {
    open fun onProcessTips(tips: Int) {}

    open fun onCompleted(bitmap: Bitmap, silentLivenessScore: Float) {}

    open fun onCompleted(bitmap: Bitmap, silentLivenessScore: Float, faceBitmap: Bitmap?) {}
}
