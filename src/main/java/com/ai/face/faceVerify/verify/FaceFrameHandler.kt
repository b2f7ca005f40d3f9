/*
 * Runs one verification session frame by frame, taking it through face checks, liveness checks and
 * finally face comparison. First it handles a missing face and gives tips about face size. When
 * the session uses IR, it can also run detection on a second frame. Then it checks the chosen
 * motions one step at a time, and after that it flashes a sequence of colours, samples the face
 * under each one and scores the result. onFaceDetected drives these liveness stages, and
 * onFaceFrame tracks similarity and decides match, no match or the liveness-only result. Counters,
 * sample lists, timestamps and flags all live on the shared VerifyProcess, so each frame continues
 * where the last one left off. isBusy is cleared on several exits so the next frame is accepted,
 * and isPaused stops any further verdict callbacks.
 */
package com.ai.face.faceVerify.verify

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.face.detect.FaceDetectorListener
import app.liveness.LivenessConfig
import app.face.gate.PoseSample
import app.liveness.ActionTypeRecord
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Handles a single detection pass for one frame of the session; secondFrame is the optional extra
 * image used for the IR check.
 */
class FaceFrameHandler(
    val session: VerifyProcess,
    val frame: Bitmap,
    val secondFrame: Bitmap?
) : FaceDetectorListener {
    /**
     * Works through the stages in a fixed order. While motion steps remain, the method returns
     * after the motion block, so colour-flash sampling only starts on frames after the last motion
     * passes.
     */
    override fun onFaceDetected(
        face: Face?,
        bitmap: Bitmap
    ) {
        // With isStopVerifyNoFaceRealTime every frame without a face counts. Otherwise such a
        // frame only counts after a face has been seen once (lastFaceTime > 0).
        if (face == null) {
            if (session.builder.isStopVerifyNoFaceRealTime) {
                session.noFaceCount++
            } else {
                if (session.lastFaceTime > 0) {
                    session.noFaceCount++
                }
            }
            session.callback?.apply {
                // A count of 2 or more pauses the session with code -7. A count of 1 sends -3 and
                // clears isBusy so detection goes on.
                if (session.noFaceCount > 1) {
                    session.isPaused = true
                    this.onProcessTips(-7)
                } else {
                    session.isBusy = false
                   this.onProcessTips(-3)
                }
            }
            return
        }
        // Keeps the time of the first face seen. It is the start of the motion countdown and also
        // makes later faceless frames count.
        if (session.lastFaceTime == 0L) {
            session.lastFaceTime = System.currentTimeMillis()
        }
        val faceWidth = face.boundingBox.width()
        // A face box wider than the frame's shorter side gets code -8.
        val minFrameWidth = min(frame.width, frame.height)
        // brightness comes from lightSamples.skipCount and raises the minimum face width in the
        // check below.
        session.brightness = session.lightSamples.skipCount
        // The minimum face width rises with brightness. With brightness 20 the box must be at
        // least 320 px wide, or -9 is sent. All three size tips share lastSizeTipTime: -9 and -8
        // repeat at most every 500 ms, and -10 every 1000 ms.
        if (faceWidth < (300 + session.brightness)) {
            if (System.currentTimeMillis() - session.lastSizeTipTime > 500) {
                session.callback.onProcessTips(-9)
                session.lastSizeTipTime = System.currentTimeMillis()
            }
        } else if (faceWidth > minFrameWidth) {
            if (System.currentTimeMillis() - session.lastSizeTipTime > 500) {
                session.callback.onProcessTips(-8)
                session.lastSizeTipTime = System.currentTimeMillis()
            }
        } else {
            if (System.currentTimeMillis() - session.lastSizeTipTime > 1000) {
                session.callback.onProcessTips(-10)
                session.lastSizeTipTime = System.currentTimeMillis()
            }
        }
        // The IR path applies only to the IR and IR_MOTION liveness types.
        if (session.livenessType === FaceLivenessType.IR_MOTION || session.livenessType === FaceLivenessType.IR) {
            // 是否启用红外活体
            if (System.currentTimeMillis() % 3 == 0L) {
                if (secondFrame == null) {
                    session.callback?.onProcessTips(-30)
                } else {
                    // The second frame goes through the same detector pipeline with a
                    // VerifyFaceListener for this session. When there is no second frame, code -30
                    // is sent instead.
                    session.detectorPipeline.detect(
                        true,
                        secondFrame,
                        VerifyFaceListener(session)
                    )
                }
            }
        }
        // 没有动作活体或者已完成 则开始色彩活体检测
        if (session.hasMotion() && session.motionStep < session.livenessStepSize) {
            // 第一步：计算并回调进度百分比 (0.0 ~ 1.0)
            val time = System.currentTimeMillis()
            // Fraction of the motion time used since the first face. For example, 9950 ms elapsed
            // with motionTimeoutMs 10000 gives 0.995, which goes past 0.99.
            var timeProgress = (time - session.lastFaceTime) / session.motionTimeoutMs
            // 强制校验：达到阈值或超时
            if (timeProgress > 0.99 && !session.isVerified) {
                session.isVerified = true
                timeProgress = 1f
                session.callback?.onTimeCountDown(timeProgress)
                // The timeout tip codes -2 and 21 are skipped if the session is already paused.
                if (!session.isPaused) {
                    session.callback?.onProcessTips(-2)
                    session.callback?.onProcessTips(21)
                }
            } else {
                session.callback?.onTimeCountDown(timeProgress)
            }
            // 第二步：动作检测在动作步骤没超过最大值时执行
            if (session.motionStep <= session.livenessStepSize - 1 && !session.isProcessing) {
                session.isProcessing = true
                // motionStep indexes the chosen motion codes. Codes 1 to 5 select a check below,
                // and any other code always fails. The code itself is also sent as the tip.
                val currMotion = session.chosenMotionTypes[session.motionStep]
                // Samples for the current step build up across frames in pendingResults. The list
                // is cleared when the step passes, and some checks also clear it when the pose is
                // outside their range.
                val sampleList = session.pendingResults
                // The mode is copied into the global LivenessConfig on each frame. FAST lowers the
                // thresholds in every check below.
                LivenessConfig.livenessMode = session.builder.livenessDetectionMode
                val isPass = when (currMotion) {
                    // Mouth check. Each frame adds the vertical pixel gap between the middle
                    // points of the upper-lip-bottom and lower-lip-top contours.
                    1 -> {
                        // 取类型 9 和 10 两条轮廓的中点，计算纵向间距
                        var upperContour: FaceContour? = null
                        var lowerContour: FaceContour? = null
                        for (contour in face.allContours) {
                            if (contour.faceContourType == FaceContour.UPPER_LIP_BOTTOM) {
                                upperContour = contour
                            }
                            if (contour.faceContourType == FaceContour.LOWER_LIP_TOP) {
                                lowerContour = contour
                            }
                        }
                        // When either contour is missing, -1.11f is stored. The loop below skips
                        // that marker.
                        val gap = if (upperContour != null && lowerContour != null) {
                            val upperY = upperContour.points[upperContour.points.size / 2].y
                            lowerContour.points[lowerContour.points.size / 2].y - upperY
                        } else {
                            // 未找到轮廓时的占位值
                            -1.11f
                        }
                        sampleList.add(ActionTypeRecord(1, gap))
                        var closeCount = 0
                        var openCount = 0
                        var maxGap = 0f
                        var minGap = 0f
                        for (i in 0 until sampleList.size) {
                            val sample = sampleList[i]
                            val v = sample.actionValue
                            if (v == -1.11f) {
                                continue
                            }
                            // A value of 0 marks the max and min as not yet set. The same pattern
                            // is used in every check below.
                            if (v > maxGap || maxGap == 0f) {
                                maxGap = v
                            }
                            if (v < minGap || minGap == 0f) {
                                minGap = v
                            }
                            // A gap under 6 counts as closed and a gap over 11 counts as open.
                            // Gaps from 6 to 11 only affect the spread.
                            if (sample.actionType == 1) {
                                if (v < 6f) {
                                    closeCount++
                                } else if (v > 11f) {
                                    openCount++
                                }
                            }
                        }
                        // A spread above 5 adds one to both counts. For example, gaps 7 and 13
                        // give 0 closed and 1 open, and the spread of 6 turns that into 1 closed
                        // and 2 open, which passes the balanced rule.
                        if (maxGap - minGap > 5f) {
                            closeCount++
                            openCount++
                        }
                        if (LivenessConfig.livenessMode == MotionLivenessMode.FAST) {
                            openCount > 0 && closeCount > 0
                        } else {
                            (openCount > 1 && closeCount > 0) || (openCount > 0 && closeCount > 1)
                        }
                    }
                    // Smile check. It only adds a sample when the detector gave a smiling
                    // probability.
                    2 -> {
                        if (face.smilingProbability != null) {
                            sampleList.add(ActionTypeRecord(2, face.smilingProbability!!))
                        }
                        // 阈值设定
                        val highPeak = if (LivenessConfig.livenessMode == MotionLivenessMode.FAST) 0.7f else 0.8f
                        val lowValley = 0.12f // 谷底（放松的嘴巴）
                        var peakCount = 0
                        var valleyCount = 0
                        var maxVal = 0f
                        var minVal = 0f
                        // 遍历分析
                        for (i in 0 until sampleList.size) {
                            val sample = sampleList[i]
                            if (sample.actionType == 2) {
                                val v = sample.actionValue
                                // 记录最高和最低，用于计算幅度
                                if (v > maxVal || maxVal == 0f) {
                                    maxVal = v
                                }
                                if (v < minVal || minVal == 0f) {
                                    minVal = v
                                }
                                if (v > highPeak) {
                                    peakCount++
                                } else if (v < lowValley) {
                                    valleyCount++
                                }
                            }
                        }
                        // 判定条件
                        val amplitude = maxVal - minVal
                        // 极速模式：只要看到一次峰值，且产生过一定的变化幅度，就算过
                        var isSmile = (LivenessConfig.livenessMode == MotionLivenessMode.FAST) &&
                                (peakCount > 0) && (amplitude > 0.1)
                        // Any one of these rules passes the check. For example, samples 0.1 and
                        // 0.85 give one peak and one valley, which passes in both modes. In FAST
                        // mode, 0.5 and 0.75 pass through the single-peak rule because the
                        // amplitude is 0.25.
                        if ((peakCount > 1 && amplitude > 0.11) || // 多次峰值
                                    (peakCount > 0 && valleyCount > 0) || // 单次峰值且有明显起伏
                                    (amplitude > 0.22) // 值变化大
                        ) {
                            isSmile = true
                        }
                        isSmile
                    }
                    // Blink check. Each frame adds two samples, one per eye, but only while yaw
                    // and pitch are both within 12 degrees. A frame outside that range empties the
                    // list, so accumulation starts over.
                    3 -> {
                        if (face.rightEyeOpenProbability != null) {
                            if (abs(face.headEulerAngleY) < 12 && abs(face.headEulerAngleX) < 12) {
                                sampleList.add(ActionTypeRecord(3, face.rightEyeOpenProbability!!))
                                sampleList.add(ActionTypeRecord(3, face.leftEyeOpenProbability!!))
                            } else {
                                sampleList.clear()
                            }
                        }
                        //极速模式：睁眼阈值较低
                        val largeOpen = if (LivenessConfig.livenessMode == MotionLivenessMode.FAST) 0.77f else 0.88f
                        val smallOpen = 0.2f
                        var openCount = 0
                        var closeCount = 0
                        var maxOpenVal = 0f
                        var minOpenVal = 0f
                        for (i in 0 until sampleList.size) {
                            val sample = sampleList[i]
                            if (sample.actionType == 3) {
                                val v = sample.actionValue
                                if (v > maxOpenVal || maxOpenVal == 0f) {
                                    maxOpenVal = v
                                }
                                if (v < minOpenVal || minOpenVal == 0f) {
                                    minOpenVal = v
                                }
                                if (v > largeOpen) {
                                    openCount++
                                } else if (v < smallOpen) {
                                    closeCount++
                                }
                            }
                        }
                        // FAST needs one closed and two open readings, and balanced needs two of
                        // each. For example, one frame with both eyes at 0.9 and one with both at
                        // 0.1 passes in either mode.
                        var isBlink = if (LivenessConfig.livenessMode == MotionLivenessMode.FAST) {
                            closeCount > 0 && openCount > 1
                        } else {
                            closeCount > 1 && openCount > 1
                        }
                        // A spread of open probability above 0.66 passes the check on its own.
                        if (maxOpenVal - minOpenVal > 0.66f) {
                            isBlink = true
                        }
                        isBlink
                    }
                    // Head-turn check using yaw. A frame within plus or minus 2 degrees empties
                    // the list, so left and right samples only count together if no such frame
                    // falls between them.
                    4 -> {
                        val rangeY = face.headEulerAngleY
                        if (rangeY < -2 || rangeY > 2) {
                            sampleList.add(ActionTypeRecord(4, rangeY))
                        } else {
                            sampleList.clear()
                        }
                        // 定义左右阈值
                        val leftThreshold: Float
                        val rightThreshold: Float
                        val leftStartLine: Float
                        val rightStartLine: Float
                        // StartLine values mark a far turn and Threshold values mark a moderate
                        // turn. An angle past a StartLine counts in both the far and the moderate
                        // counters.
                        if (LivenessConfig.livenessMode == MotionLivenessMode.FAST) {
                            leftStartLine = -10f
                            rightStartLine = 10f
                            leftThreshold = -6f
                            rightThreshold = 6f
                        } else {
                            // 平衡模式：要求动作幅度大
                            leftStartLine = -11f
                            rightStartLine = 11f
                            leftThreshold = -8f
                            rightThreshold = 8f
                        }
                        var isHeadTurned = false
                        var leftHitCount = 0
                        var rightHitCount = 0
                        var leftmostCount = 0
                        var rightmostCount = 0
                        var maxAngle = 0f
                        var minAngle = 0f
                        // 遍历历史数据分析
                        for (i in 0 until sampleList.size) {
                            val data: ActionTypeRecord = sampleList[i]
                            if (data.actionType == 4) {
                                val angle = data.actionValue
                                if (angle < leftStartLine) {
                                    leftmostCount++
                                } else if (angle > rightStartLine) {
                                    rightmostCount++
                                }
                                // 左侧判定
                                if (angle < leftThreshold) {
                                    leftHitCount++
                                } else if (angle > rightThreshold) {
                                    rightHitCount++
                                }
                                if (angle > maxAngle || maxAngle == 0f) {
                                    maxAngle = angle
                                }
                                if (angle < minAngle || minAngle == 0f) {
                                    minAngle = angle
                                }
                            }
                        }
                        val rangeAngle = maxAngle - minAngle

                        // 计算：
                        if ((leftHitCount > 1) && (rightHitCount > 1)) {
                            isHeadTurned = true
                        } else if (leftmostCount > 0 && rightmostCount > 0) {
                            isHeadTurned = true
                        } else if (leftHitCount > 1 && rightmostCount > 0) {
                            isHeadTurned = true
                        }else if (leftmostCount > 0 && rightHitCount > 1) {
                            isHeadTurned = true
                        }else if (rangeAngle > 16) {
                            isHeadTurned = true
                        }
                        isHeadTurned
                    }
                    // Nod check using pitch. As with the turn check, a frame within plus or minus
                    // 2 degrees empties the samples.
                    5 -> {
                        val rangeX = face.headEulerAngleX
                        if (rangeX < -2 || rangeX > 2) {
                            sampleList.add(ActionTypeRecord(5, rangeX))
                        } else {
                            sampleList.clear()
                        }
                        // --- 逻辑优化区域 ---
                        // 1. 定义阈值
                        val upThreshold: Float
                        val downThreshold: Float
                        val slightUpThreshold: Float
                        val slightDownThreshold: Float
                        if (LivenessConfig.livenessMode == MotionLivenessMode.FAST) {
                            upThreshold = 9.0f
                            downThreshold = -8.0f
                            slightUpThreshold = 5.0f
                            slightDownThreshold = -5.0f
                        } else {
                            upThreshold = 13.0f
                            downThreshold = -12.0f
                            slightUpThreshold = 7.0f
                            slightDownThreshold = -6.0f
                        }

                        // 统计各个方向的有效命中次数
                        var upCount = 0
                        var downCount = 0
                        var slightUpCount = 0
                        var slightDownCount = 0
                        var maxAngle = 0f
                        var minAngle = 0f
                        // 2. 遍历历史数据进行统计
                        for (i in 0 until sampleList.size) {
                            val data = sampleList[i]
                            if (data.actionType == 5) {
                                val angle = data.actionValue
                                // 统计各个方向触碰阈值的次数
                                if (angle > upThreshold) {
                                    upCount++ // 抬头
                                } else if (angle < downThreshold) {
                                    downCount++ // 低头
                                } else if (angle > slightUpThreshold) {
                                    slightUpCount++
                                } else if (angle < slightDownThreshold) {
                                    slightDownCount++
                                }
                                if (angle > maxAngle || maxAngle == 0f) {
                                    maxAngle = angle
                                }
                                if (angle < minAngle || minAngle == 0f) {
                                    minAngle = angle
                                }
                            }
                        }
                        val rangeAngle = maxAngle - minAngle
                        // 3. 判定逻辑 (满足任意一种运动轨迹即可)
                        // 极速模式下两侧各命中一次即可
                        var isHeadDown = LivenessConfig.livenessMode == MotionLivenessMode.FAST &&
                                slightUpCount > 0 && slightDownCount > 0
                        // A pitch spread above 12 degrees in FAST mode, or 15 in balanced mode,
                        // passes the check on its own.
                        val rangeLimit = if (LivenessConfig.livenessMode == MotionLivenessMode.FAST) 12 else 15
                        // 点头通过检测
                        // 要求：上下各触发一次
                        if ((upCount > 0 && downCount > 0)) {
                            isHeadDown = true
                        } else if (slightUpCount > 0 && slightDownCount > 1) {
                            isHeadDown = true
                        } else if (slightUpCount > 1 && slightDownCount > 0) {
                            isHeadDown = true
                        } else if ((slightUpCount > 1 && downCount > 0) || (upCount > 0 && slightDownCount > 1)) {
                            isHeadDown=true
                        }else if (rangeAngle > rangeLimit) {
                            isHeadDown = true
                        }
                        isHeadDown
                    }
                    else -> false
                }
                // The tip for the current motion is sent once per step. isMotionTipSent is reset when
                // the step advances, so the next motion's tip is sent as well.
                if (!session.isMotionTipSent) {
                    session.callback.onProcessTips(currMotion)
                    session.isMotionTipSent = true
                }
                // A pass throws away the step's samples and moves to the next chosen motion.
                if (isPass) {
                    // 清理这一轮的数据
                    session.pendingResults.clear()
                    session.motionStep++
                    session.isMotionTipSent = false
                }
                // After the last motion, the countdown is shown as complete. With colour flash,
                // the first colour and code 20 are sent, and the next frame falls through to the
                // sampling branch below.
                if (session.motionStep > session.livenessStepSize - 1) {
                    session.callback?.onTimeCountDown(1.0f)
                    if (session.hasColorFlash()) {
                        //闪烁第一种颜色
                        session.callback?.onColorFlash(session.colorFlashColors[0])
                        session.callback?.onProcessTips(20)
                    }
                }
                session.isProcessing = false
            }
            // The motion stage uses up the frame, so colour sampling never runs on the same frame
            // as a motion check.
            return
        }
        // 色彩活体尚未出分时执行闪光检测
        if (session.bestScore == -1f && session.hasColorFlash()) {
            // --------------------------------------------------------
            // 核心区域裁剪
            // --------------------------------------------------------
            val bounds = face.boundingBox
            // The face box is clamped to the bitmap so that createBitmap receives an in-range
            // crop.
            val left = maxOf(0, bounds.left)
            val top = maxOf(0, bounds.top)
            val right = minOf(bitmap.width, bounds.right)
            val bottom = minOf(bitmap.height, bounds.bottom)
            val w = right - left
            val h = bottom - top
            val faceBitmap = Bitmap.createBitmap(bitmap, left, top, w, h)
            // 质量检测
            session.brightness = session.lightSamples.skipCount
            // Only the first colour frame has this size gate, and its minimum width falls as
            // brightness rises. For example, brightness 20 requires 350 px. A frame that fails
            // returns with -5 and is retried.
            if (session.isFirstFrame) {
                val minBoxWidth = 370 - session.brightness
                if (faceWidth < minBoxWidth) {
                    session.isBusy = false
                    session.callback.onProcessTips(-5)
                    return
                }
                session.isFirstFrame = false
            }
            // 第一帧检测通过时才加载一次
            if (session.flashStartTime == 0L) {
                // 发送锁定广播
                val intent = Intent("com.myapp.action.APP_STATUS_CHANGE")
                intent.putExtra("extra_status_type", "type_lock")
                LocalBroadcastManager.getInstance(session.context).sendBroadcast(intent)

                session.flashStartTime = System.currentTimeMillis()
            }
            // 第一步：所有颜色采样完毕
            if (session.colorIndex >= session.colorFlashColors.size) {
                // 发送解锁广播
                val intent = Intent("com.myapp.action.APP_STATUS_CHANGE")
                intent.putExtra("extra_status_type", "type_unlock")
                LocalBroadcastManager.getInstance(session.context).sendBroadcast(intent)
                session.callback?.onColorFlash(Color.WHITE)
                val flashColors = session.colorFlashColors
                val sampleSteps = session.flashSamples

                var redIndex = 0
                var greenIndex = 0
                var blackIndex = 0

                Log.e("ColorLivenessPro", "\n ---------------------------------------------")

                var maxRed = 0.0
                var maxGreen = 0.0
                var maxBlue = 0.0
                // Sample i belongs to colour i.
                // Index 0 is excluded from the maxima and colour indexes. A colour that never
                // appears leaves its index at 0, so the index-0 sample is read for it.
                for (i in 1 until sampleSteps.size) {
                    val sample = sampleSteps[i]
                    if (sample.red > maxRed) {
                        maxRed = sample.red
                    }
                    if (sample.green > maxGreen) {
                        maxGreen = sample.green
                    }
                    if (sample.blue > maxBlue) {
                        maxBlue = sample.blue
                    }
                    // If a colour appears more than once, the last index wins.
                    when (flashColors[i]) {
                        Color.BLACK->{
                            blackIndex = i
                        }
                        Color.RED -> {
                            redIndex=i
                        }
                        Color.GREEN -> {
                            greenIndex=i
                        }
                    }
                }

                // 记录对应通道未达到最大反射的次数
                var contrastCount=0
                for (i in 1 until flashColors.size) {
                    val color = flashColors[i]
                    val current = sampleSteps[i]
                    when (color) {
                        Color.BLACK -> {

                        }
                        Color.RED -> {
                            if(current.red<maxRed-0.1){
                                contrastCount++
                            }
                        }
                        Color.GREEN -> {
                            if(current.green<maxGreen-0.1){
                                contrastCount++
                            }
                        }
                        Color.BLUE->{
                            if(current.blue<maxBlue-0.1){
                                contrastCount++
                            }
                        }
                    }
                }

                val score: Float
                // --- 2. 差异计算与剔除 ---
                if (contrastCount > 0) {
                    score = 0.01f
                } else {
                    // 取样本均分
                    val actualBlack = sampleSteps[blackIndex]
                    val actualRed = sampleSteps[redIndex]
                    val actualGreen = sampleSteps[greenIndex]
                    // Gain is the rise over the black reading, relative to that reading. For
                    // example, black red 80 and red-step red 90 give a gain of 0.125. Black green
                    // 100 and green-step green 110 give 0.1. Their mean of 0.1125 reaches 0.03, so
                    // the score is 0.98.
                    val diffR = actualRed.red - actualBlack.red
                    val diffG = actualGreen.green - actualBlack.green
                    // 算“相对增益” (Gain)
                    // Gain = (彩色光反射 - 黑色本底) / 黑色本底
                    // 这样可以消除环境光基础值差异的影响
                    // 防止除以0，给个最小底数 (比如1.0)
                    val baseR = max(1.0, actualBlack.red)
                    val baseG = max(1.0, actualBlack.green)
                    val gainR = diffR / baseR
                    val gainG = diffG / baseG
                    // 判定标准：相对增益必须足够大
                    // 此时不再受“基础亮度高低”的影响，只受“光线反射能力”的影响
                    val minGainThreshold = 0.03f // 3% 的提升
                    // 综合增益 (取两个通道的平均)
                    val totalGain = (gainR + gainG) / 2.0
                    val finalScore = if (totalGain < minGainThreshold) {
                        // 反射率太低 (纸张竖放或非活体)
                        0.10f
                    } else {
                        // 反射率正常 -> 满分
                        0.98f
                    }
                    // 综合评分
                    score = min(1.0f, max(0.0f, finalScore))
                }
                // Setting bestScore ends colour sampling. onFaceFrame then moves on to the
                // liveness-only report or to comparison.
                session.bestScore = score
                // 成功通过色彩活体 直接成功回调
                if(session.bestScore>0.75){
                    session.callback.onProcessTips(22)
                }else{
                    session.isPaused = true
                    if (session.lightSamples.average() > 388) {
                        session.callback.onProcessTips(24)
                    }else{
                        session.callback.onProcessTips(23)
                    }
                }
                return
            }
            // 第二步：色彩采样  可用色彩采样
            val currentTime = System.currentTimeMillis()
            val flashDuration = 1000L
            val delayDuration = 700L // 时间延迟700
            // 2.1 计算当前颜色索引：当前第几个颜色段
            val targetIndex = session.colorIndex
            // 2.2 计算该颜色开始时间：动画开始 + (索引 * 1000ms)
            // 2.3 采样时间戳：当前时间必须大于 颜色开始时间 + 700ms 延迟
            // 作用：避免采集第一帧刷新时的残影
            val sampleTimestamp = session.flashStartTime + (targetIndex * flashDuration) + delayDuration

            // 2.4 执行采样
            if (currentTime > sampleTimestamp) {
                val w = faceBitmap.width
                val h = faceBitmap.height
                // One eighth of the width is trimmed from each side. For example, a width of 400
                // gives insetX 50 and a scanned width of 300 over the full height.
                val insetX = w shr 3 // w / 8
                var tempR = 0.0 // 用于计算平均值
                var tempG = 0.0
                var tempB = 0.0
                // 使用长整型防止求和时溢出
                var averageLuminance = 0L
                var totalValidCount = 0
                var totalScannedCount = 0
                // This condition is false only when the crop width is 0.
                if (w > insetX * 2) {
                    // 去掉左右边缘后的扫描区域，保留全部高度
                    val scanLength = (w - (insetX shl 1)) * h
                    var pixels: IntArray? = null
                    try {
                        // 一次性提取像素
                        pixels = IntArray(scanLength)

                        // The stride equals the scanned width, so the array holds the trimmed rows
                        // packed one after another.
                        faceBitmap.getPixels(pixels, 0, w - (insetX shl 1), insetX, 0, w - (insetX shl 1), h)
                    } catch (e: OutOfMemoryError) {
                        Log.e("ColorLivenessPro", "OOM in getRgbStat")
                        pixels = null
                    }
                    if (pixels == null) {
                        // After an out-of-memory failure, an all-zero sample is recorded for the
                        // current colour so that indexes stay in line.
                        session.flashSamples.add(session.colorIndex, PoseSample(0.0, 0.0, 0.0, 0, 0.0f))
                    } else {
                        var i = 0
                        // Reads every fourth pixel of the packed buffer, so about a quarter of the
                        // pixels are scanned.
                        val strideStep = 4
                        while (i < scanLength) {
                            val pixel = pixels[i]
                            totalScannedCount++
                            // --- 数据收集 (常规计算) ---
                            val r = (pixel shr 16) and 0xFF
                            val g = (pixel shr 8) and 0xFF
                            val b = pixel and 0xFF
                            // 当次亮度
                            val luminance = (r * 299 + g * 587 + b * 114) / 1000
                            // 算当前点的最大通道值 (rgbMax)
                            val rgbMax = if (r > g) (if (r > b) r else b) else (if (g > b) g else b)
                            // 如果像素非常黑 -> 背光死角
                            // 只有当最大通道值处于 [20, 255] 区间时，才计入有效样本
                            if (rgbMax >= 20 && rgbMax <= 255) {
                                tempR += r.toDouble()
                                tempG += g.toDouble()
                                tempB += b.toDouble()
                                // 累计亮度
                                averageLuminance += luminance
                                totalValidCount++
                            }
                            i += strideStep
                        }


                        // 3. 计算平均值
                        if (totalValidCount == 0) {
                            // If no pixel qualified, a sample of all 1.0 values with luminance 1
                            // and a valid ratio of 0 is stored.
                            session.flashSamples.add(session.colorIndex, PoseSample(1.0,1.0,1.0,1, 0.0f))
                        } else {
                            val red = tempR / totalValidCount
                            val green = tempG / totalValidCount
                            val blue = tempB / totalValidCount
                            val luminance = (averageLuminance / totalValidCount).toInt()
                            // validRatio is the share of scanned pixels that passed the darkness
                            // filter.
                            val validRatio = 1.0f * totalValidCount / totalScannedCount
                            // Inserting at colorIndex keeps sample i paired with colour i while
                            // the list size equals colorIndex.
                            session.flashSamples.add(session.colorIndex, PoseSample(red,green,blue,luminance, validRatio))
                        }
                    }
                } else {
                    session.flashSamples.add(session.colorIndex, PoseSample(0.0, 0.0, 0.0, 0, 0.0f))
                }
                // Moves to the next colour and shows it. After the last colour, the next frame
                // enters the scoring branch.
                session.colorIndex++
                if (session.colorIndex < session.colorFlashColors.size) {
                    session.callback?.onColorFlash(session.colorFlashColors[session.colorIndex])
                }
            }
        } else {
            // When there is no colour flash or it has already been scored, the screen is held at
            // white.
            session.callback.onColorFlash(Color.WHITE)
        }
    }

    /**
     * Decides the outcome after liveness. During the motion and colour stages it only updates the
     * best similarity, and afterwards it reports either the liveness-only result or a match
     * verdict.
     */
    override fun onFaceFrame(face: Face?, bitmap: Bitmap?) {
        if (face == null || bitmap == null) {
            session.isBusy = false
            return
        }
        // The constructor frame, not the detector's bitmap, is stored and later passed to
        // onVerifyMatched.
        session.bitmap =frame
        //动作活体时：并且动作未完全完成时：实时更新计算最大的相似度
        if (session.hasMotion() && session.motionStep < session.livenessStepSize) {
            session.updateMaxSimilarity(bitmap)
            // 色彩活体尚未出分时同样更新相似度
        } else if (session.hasColorFlash() && session.bestScore == -1f) {
            session.updateMaxSimilarity(bitmap)
            //纯活体时，回调分数退出，无需视觉对比
        } else if (session.builder.isLivenessOnly) {
            // isPaused makes the liveness-only result, with bestScore, get reported once.
            if (!session.isPaused) {
                session.isPaused = true
                session.callback.onLivenessDetected(session.bestScore, bitmap)
            }
        } else {
            // The comparison clock starts on the first frame that reaches comparison.
            if (session.compareStartTime == 0L) {
                session.compareStartTime = System.currentTimeMillis()
            }
            session.updateMaxSimilarity(bitmap)
            if (session.callback != null) {
                // A match needs the similarity above the threshold after more than 1 second of
                // comparison, so earlier frames cannot match. For example, with threshold 0.8 and
                // compareDurationTime 3000, a similarity of 0.85 gives no verdict at 500 ms and a
                // match at 1200 ms.
                if (session.maxSimilarity > session.builder.threshold
                    && System.currentTimeMillis() - session.compareStartTime > 1000L
                ) {
                    if (!session.isPaused) {
                        session.isPaused = true
                        session.callback.onVerifyMatched(true, session.maxSimilarity, 1.0f, session.bitmap)
                    }
                } else if (System.currentTimeMillis() - session.compareStartTime
                    > session.builder.compareDurationTime
                ) {
                    // 超过比对时长仍未达到阈值
                    if (!session.isPaused) {
                        session.isPaused = true
                        session.callback.onVerifyMatched(false, session.maxSimilarity, 1.0f, session.bitmap)
                    }
                } else if (System.currentTimeMillis() - session.compareStartTime > 1000L) {
                    session.callback.onProcessTips(-4)
                }
            }
        }
        // Clearing isBusy lets the next frame be processed.
        session.isBusy = false
    }

    /**
     * A detector error clears isBusy so the next frame can be processed, and the message is
     * logged.
     */
    override fun onError(msg: String) {
        session.isBusy = false
        Log.e("FaceAIDetector",msg)
    }
}
