/*
 * Checks each detected face against size, eye-openness and head-angle limits and reports progress
 * through the shared BaseImageDispose. Its fields (callback, processing, lastTipTime,
 * _stableSince, pauseUntilMs, converted, _startTime, finishedCompleted) carry state from one frame
 * to the next. Each return path of onFaceDetected clears dispose.processing. A failed check sends
 * one tip code and resets the hold timer, so completion comes only after passing frames run for
 * just over a second.
 */
package com.ai.face.base.baseImage

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face
import app.face.convert.BitmapConverter
import app.face.detect.FaceDetectorListener

class FaceDetectHandler(val dispose: BaseImageDispose, val bitmap: Bitmap) : FaceDetectorListener {
    override fun onError(msg: String?) {
    }

    /**
     * A null face or bitmap sends tip -7 and clears processing; with both present nothing happens.
     */
    override fun onFaceFrame(face: Face?, bitmap: Bitmap?) {
        if (face == null || bitmap == null) {
            dispose.callback?.onProcessTips(-7)
            dispose.processing = false
            return
        }
    }

    override fun onFaceDetected(face: Face?, bitmap: Bitmap) {
        if (face == null) {
            dispose.callback?.onProcessTips(-7)
            dispose.processing = false
            return
        }
        // Size tips share lastTipTime with the later -10 tip and go out at most once per 500 ms,
        // though processing is cleared on every rejected frame. The upper bound uses the
        // constructor's bitmap: for width 720, 720 * 4 / 5 = 576 in integer math, so a wider box
        // is rejected.
        if(face.boundingBox.width() < 166) {
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callback!!.onProcessTips(-9)
                dispose.lastTipTime = System.currentTimeMillis()
            }
            dispose.processing = false
            return
        } else if(face.boundingBox.width() > this.bitmap.width * 4 / 5) {
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callback!!.onProcessTips(-8)
                dispose.lastTipTime = System.currentTimeMillis()
            }
            dispose.processing = false
            return
        }
        if (System.currentTimeMillis() - dispose.lastTipTime > 300) {
            dispose.callback!!.onProcessTips(-10)
            dispose.lastTipTime = System.currentTimeMillis()
        }
        // _startTime is set once, on the first size-accepted frame, and kept while nonzero.
        if (dispose._startTime == 0L) {
            dispose._startTime = System.currentTimeMillis()
        }
        // Conversion runs before the pose checks, so converted is refreshed on every size-accepted
        // frame, even one rejected below.
        dispose.converted = BitmapConverter.convertBitmap(bitmap, bitmap.width, bitmap.height)
        val faceYMax: Float
        val faceYMin: Float
        val faceXMax: Float
        val faceXMin: Float
        val faceZMin: Float
        val faceZMax: Float
        val eyeOpenThreshold: Float
        // Mode 1 allows ±9° for X and Y, mode 0 ±15° Y and ±19° X, mode -1 ±30°, any other value
        // the tightest ±7°; the eye threshold falls as the range widens.
        when (dispose.faceMode) {
            1 -> {
                faceYMax = 9f
                faceYMin = -9f
                faceXMax = 9f
                faceXMin = -9f
                faceZMin = -20f
                faceZMax = 20f
                eyeOpenThreshold = 0.14f
            }
            0 -> {
                faceYMin = -15f
                faceYMax = 15f
                faceXMax = 19f
                faceXMin = -19f
                faceZMin = -23f
                faceZMax = 23f
                eyeOpenThreshold = 0.11f
            }
            -1 -> {
                faceYMax = 30f
                faceYMin = -30f
                faceXMax = 30f
                faceXMin = -30f
                faceZMin = -33f
                faceZMax = 33f
                eyeOpenThreshold = 0.07f
            }
            else -> {
                faceYMax = 7f
                faceYMin = -7f
                faceXMax = 7f
                faceXMin = -7f
                faceZMin = -17f
                faceZMax = 17f
                eyeOpenThreshold = 0.17f
            }
        }
        // A missing probability counts as 0, below every threshold here, so it fails the eye
        // check.
        val openProbabilityLeftEye = face.leftEyeOpenProbability ?: 0f
        val openProbabilityRightEye = face.rightEyeOpenProbability ?: 0f
        if (openProbabilityLeftEye < eyeOpenThreshold || openProbabilityRightEye < eyeOpenThreshold) {
            dispose.callback!!.onProcessTips(36)
            // A failed check zeroes _stableSince so the hold restarts, and moves pauseUntilMs
            // ahead by 600 ms after an eye failure or 500 ms after an angle failure.
            dispose._stableSince = 0
            dispose.pauseUntilMs = System.currentTimeMillis() + 600L
            dispose.processing = false
            return
        }
        // Y below the minimum gives tip 32, above gives 31; Z out of range gives 35 either way; X
        // below gives 34, above gives 33.
        if (face.headEulerAngleY < faceYMin) {
            dispose.callback!!.onProcessTips(32)
            dispose._stableSince = 0
            dispose.pauseUntilMs = System.currentTimeMillis() + 500L
            dispose.processing = false
            return
        }
        if (face.headEulerAngleY > faceYMax) {
            dispose.callback!!.onProcessTips(31)
            dispose._stableSince = 0
            dispose.pauseUntilMs = System.currentTimeMillis() + 500L
            dispose.processing = false
            return
        }

        /**
         * 判断人脸z轴角度 headEulerAngleZ  z轴代表歪头角度
         * 小于下限视为歪头
         *
         * */
        if (face.headEulerAngleZ < faceZMin) {
            dispose.callback!!.onProcessTips(35)
            dispose._stableSince = 0
            dispose.pauseUntilMs = System.currentTimeMillis() + 500L
            dispose.processing = false
            return
        }

        /**
         * 大于上限同样视为歪头
         *
         * */
        if (face.headEulerAngleZ > faceZMax) {
            dispose.callback!!.onProcessTips(35)
            dispose._stableSince = 0
            dispose.pauseUntilMs = System.currentTimeMillis() + 500L
            dispose.processing = false
            return
        }

        /**
         * 判断人脸x轴角度 headEulerAngleX
         * 小于下限代表点头
         *
         * */
        if (face.headEulerAngleX < faceXMin) {
            dispose.callback!!.onProcessTips(34)
            dispose._stableSince = 0
            dispose.pauseUntilMs = System.currentTimeMillis() + 500L
            dispose.processing = false
            return
        }

        /**
         * 大于上限代表抬头
         *
         * */
        if (face.headEulerAngleX > faceXMax) {
            dispose.callback!!.onProcessTips(33)
            dispose._stableSince = 0
            dispose.pauseUntilMs = System.currentTimeMillis() + 500L
            dispose.processing = false
            return
        }

        // 所有条件满足 -> 累计保持时间
        dispose.callback!!.onProcessTips(30)
        // The hold timer starts on the first fully passing frame: first pass at t = 10000 ms means
        // completion on the first passing frame after t = 11001, if no check fails between.
        if (dispose._stableSince == 0L) dispose._stableSince = System.currentTimeMillis()
        if (System.currentTimeMillis() - dispose._stableSince > 1001L) {
            // 已连续保持足够时长 -> 触发完成回调
            dispose._stableSince = 0L
            // finishedCompleted is set only when a callback exists, which then gets two
            // onCompleted calls, the second also carrying converted.
            dispose.callback?.let {
                dispose.finishedCompleted = true
                it.onCompleted(bitmap, 1.0f)
                // 同时传递转换后的Bitmap
                it.onCompleted(bitmap, 1.0f, dispose.converted)
            }
            dispose.processing = false
            return
        } else {
            // 保持中（尚未满足所需时长）
            dispose.processing = false
            return
        }
    }
}
