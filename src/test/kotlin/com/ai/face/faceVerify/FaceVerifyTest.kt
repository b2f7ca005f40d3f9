/*
 * Exercises 1:1 verification with FaceVerifyUtils on drawn faces. Each test builds a verifier from
 * a stored feature of a face through FaceProcessBuilder, sends frames in real time while the main
 * looper idles, and collects every callback in Rec. The tests cover plain matching, pauses on
 * missing faces, size gates that follow light readings, motion and colour-flash liveness, IR
 * frames, liveness-only mode, parameter adjustment, pause, retry and release, and bitmap-to-bitmap
 * similarity. Light readings come through Robolectric's shadow sensor manager, and the private
 * VerifyProcess is read by reflection.
 */
package com.ai.face.faceVerify

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.ai.face.DrawnFaces.Face
import com.ai.face.DrawnFaces.faceA
import com.ai.face.DrawnFaces.faceB
import com.ai.face.DrawnFaces.frame
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import com.ai.face.faceVerify.verify.VerifyProcess
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType.*
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode.ACCURACY
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode.FAST
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FaceVerifyTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Face A's layout at 400 px wide and left 40, used for the colour-flash tests.
     */
    private val wide = Face(40, 100, width = 400)
    private val sensors get() = shadowOf(ctx.getSystemService(SensorManager::class.java))

    class Rec : ProcessCallBack() {
        val tips = ArrayList<Int>()
        val matches = ArrayList<Boolean>()
        val sims = ArrayList<Float>()
        val progress = ArrayList<Float>()
        val colors = ArrayList<Int>()
        val live = ArrayList<Float>()
        override fun onProcessTips(tips: Int) { this.tips.add(tips) }
        override fun onColorFlash(color: Int) { colors.add(color) }
        override fun onTimeCountDown(progress: Float) { this.progress.add(progress) }
        override fun onVerifyMatched(isMatched: Boolean, similarity: Float, silentLivenessScore: Float, bitmap: Bitmap?) {
            matches.add(isMatched)
            sims.add(similarity)
        }
        override fun onLivenessDetected(livenessScore: Float, bitmap: Bitmap?) { live.add(livenessScore) }
        // The last motion tip in 1..5, which is the motion now being asked for, or 0 before any
        // motion was asked.
        val motion get() = tips.lastOrNull { it in 1..5 } ?: 0
    }

    private fun crop(f: Face) = Bitmap.createBitmap(frame(f), f.left, f.top, f.width, f.height)

    private fun featureOf(face: Face): String = FaceAISDKEngine.getInstance(ctx).croppedBitmap2Feature(crop(face))

    /**
     * The reference feature comes from the given face, face A unless another is passed; cfg adds
     * further builder settings before create.
     */
    private fun start(rec: Rec, face: Face = faceA(), cfg: FaceProcessBuilder.Builder.() -> Unit = {}) =
        FaceVerifyUtils().apply {
            setDetectorParams(FaceProcessBuilder.Builder(ctx).setFaceFeature(featureOf(face))
                .setProcessCallBack(rec).apply(cfg).create())
        }

    private fun proc(u: FaceVerifyUtils) = FaceVerifyUtils::class.java.getDeclaredField("verifyProcess")
        .apply { isAccessible = true }.get(u) as VerifyProcess

    /** Sends frames for up to ms (real time), stopping early once stop() holds. */
    private fun run(ms: Long, stop: () -> Boolean = { false }, send: () -> Unit) {
        // Frames go out every 40 ms, and stop is checked before each one.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !stop()) {
            send()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(40)
        }
    }

    /** Adds a light sensor; the returned function sends a lux reading to its listeners. */
    private fun light(): (Float) -> Unit {
        // Registers a new light sensor with the shadow manager. Each reading is sent with
        // timestamp 1.
        val s = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        sensors.addSensor(s)
        return { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, floatArrayOf(it)).setTimestamp(1).build()) }
    }

    /** Face A doing motion t (1 mouth, 2 smile, 3 blink, 4 turn, 5 nod): p = one extreme; weak = a small motion. */
    private fun act(t: Int, p: Boolean, weak: Boolean = false) = frame(when (t) {
        1 -> Face(60, 100, mouthHeight = if (p) 30 else 4)
        2 -> Face(60, 100, mouthWidth = if (weak) (if (p) 158 else 144) else (if (p) 340 else 120))
        3 -> Face(60, 100, eyeHeight = if (weak) (if (p) 28 else 6) else (if (p) 40 else 2))
        4 -> Face(60, 100, eyeShiftX = (if (p) 1 else -1) * (if (weak) 21 else 40))
        else -> Face(60, 100, eyeY = if (p) 0.22f else 0.46f)
    })

    /** The wide face under flash colour c: that channel 30 higher, or with wrong = the next colour's channel. */
    private fun lit(c: Int, wrong: Boolean = false): Bitmap {
        val i = listOf(Color.RED, Color.GREEN, Color.BLUE).indexOf(c)
        // Red moves the shift to 16, green to 8 and blue to 0, so red adds 30 to the skin's 0xE0
        // red and gives 0xFE with no carry. With wrong set, the next channel gets the 30, so red
        // lands on green. White and other colours add nothing.
        val add = if (i < 0) 0 else 30 shl (16 - 8 * ((i + if (wrong) 1 else 0) % 3))
        return frame(Face(40, 100, width = 400, skin = 0xFFE0B090.toInt() + add))
    }

    @Test
    fun plainVerificationMatchesTheSameFaceAndRejectsAnother() {
        val same = Rec()
        // Sets the match threshold to 0.85 for this verifier.
        val u = start(same) { setThreshold(0.85f) }
        run(1400) { u.goVerifyWithBitmap(frame(faceA())) }
        assertEquals(listOf(true), same.matches)
        assertTrue(same.sims[0] > 0.85f && -10 in same.tips)
        u.retryVerify() // the retry starts from no similarity, so face B does not match
        run(1400) { u.goVerifyWithBitmap(frame(faceB())) }
        assertEquals(listOf(true), same.matches)

        val other = Rec()
        // The same verifier takes new parameters with a 3000 ms comparison window.
        u.setDetectorParams(FaceProcessBuilder.Builder(ctx).setFaceFeature(featureOf(faceA()))
            .setCompareDurationTime(3000).setProcessCallBack(other).create())
        // Within 2700 ms there is no result yet, only tip -4; the next 700 ms pass the window and
        // bring one failed match.
        run(2700) { u.goVerifyWithBitmap(frame(faceB())) }
        assertTrue(other.matches.isEmpty() && -4 in other.tips)
        run(700) { u.goVerifyWithBitmap(frame(faceB())) }
        assertEquals(listOf(false), other.matches)
        assertTrue(other.sims[0] < 0.85f)
    }

    @Test
    fun missedFacesTipMinusThreeThenPauseWithMinusSeven() {
        val blank = frame()
        val rec = Rec()
        val u = start(rec)
        repeat(2) { u.goVerifyWithBitmap(blank) }
        u.goVerifyWithBitmap(frame(faceA()))
        repeat(3) { u.goVerifyWithBitmap(blank) }
        // Misses count only once a face was seen; the second counted one pauses.
        assertEquals(listOf(-3, -3, -10, -3, -7), rec.tips)

        val strict = Rec()
        // In real-time mode, misses count from the very first frame, so the second blank frame
        // pauses and the third gives no tip.
        val s = start(strict) { setStopVerifyNoFaceRealTime(true) }
        repeat(3) { s.goVerifyWithBitmap(blank) }
        assertEquals(listOf(-3, -7), strict.tips)
    }

    @Test
    fun sizeGatesRiseInTheDarkAndOnTheFirstFlashFrame() {
        val lux = light()
        val rec = Rec()
        val u = start(rec) { setLivenessType(COLOR_FLASH) }
        lux(500f) // skip count 5: gates 305 px, first flash frame 365 px
        run(300) { u.goVerifyWithBitmap(frame(faceA())) }
        // Apart from -5, a normal-sized face gives only -10.
        assertEquals(listOf(-10), rec.tips.distinct().filter { it != -5 })
        assertTrue(-5 in rec.tips)
        rec.tips.clear()
        // A 290-wide face falls under the 305 px gate and gives -9. A 520-wide face in a 640x480
        // frame then gives -8.
        run(600) { u.goVerifyWithBitmap(frame(Face(60, 100, width = 290, eyeGap = 50))) }
        run(600) { u.goVerifyWithBitmap(frame(Face(60, 20, width = 520), width = 640, height = 480)) }
        assertEquals(listOf(-9, -8), rec.tips.filter { it != -5 }.distinct())

        val dark = Rec() // no light reading: skip count 30, so a 320 px face is too small
        val d = start(dark)
        d.goVerifyWithBitmap(frame(Face(60, 100, width = 320, eyeGap = 60)))
        assertEquals(listOf(-9), dark.tips)
    }

    @Test
    fun motionLivenessPassesTheAskedMotionsThenComparesAndTimesOutOnAStillFace() {
        val rec = Rec()
        // Two motions are asked with the FAST thresholds.
        val u = start(rec) { setLivenessType(MOTION).setLivenessStepSize(2).setLivenessDetectionMode(FAST) }
        var n = 0
        run(4000, { rec.matches.isNotEmpty() }) {
            // Once progress reaches 1, still face A frames feed the comparison; before that, the
            // frames act out the motion now asked for.
            u.goVerifyWithBitmap(if (1f in rec.progress) frame(faceA()) else act(rec.motion, n++ % 2 == 0))
        }
        assertEquals(2, rec.tips.filter { it in 1..5 }.distinct().size)
        // Progress must be reported more than twice and must never go down.
        assertTrue(rec.progress.size > 2 && rec.progress.zipWithNext().all { it.first <= it.second })
        assertEquals(listOf(true), rec.matches)

        val still = Rec()
        // A face that never moves gets tips -2 and 21 within 1.5 s and is never compared.
        val s = start(still) { setLivenessType(MOTION).setMotionLivenessTimeOut(1) }
        run(1500) { s.goVerifyWithBitmap(frame(faceA())) }
        assertTrue(still.tips.containsAll(listOf(-2, 21)))
        assertEquals(listOf<Boolean>(), still.matches)
    }

    @Test
    fun eachMotionPassesInBothModesAndWeakMotionsOnlyInFastMode() {
        // The loop makes 16 runs: two modes, five motions, and a weak variant only for motions 2
        // to 4.
        for (mode in listOf(FAST, ACCURACY)) for (t in 1..5) for (weak in listOf(false, true)) {
            if (weak && (t == 1 || t == 5)) continue
            val rec = Rec()
            val u = start(rec) {
                // Setting all three motion types to t asks for that motion alone.
                setLivenessType(MOTION).setMotionLivenessTypes(t, t, t).setMotionLivenessTimeOut(1).setLivenessDetectionMode(mode)
            }
            var n = 0
            run(1500, { 1f in rec.progress }) { u.goVerifyWithBitmap(act(t, n++ % 2 == 0, weak)) }
            assertEquals(t, rec.motion)
            // -2 must appear exactly when a weak motion runs in ACCURACY mode.
            assertEquals("$mode $t weak=$weak", !weak || mode == FAST, -2 !in rec.tips)
        }
    }

    @Test
    fun colourFlashScoresAFaceThatReflectsEachColourThenCompares() {
        val lux = light()
        val rec = Rec()
        val u = start(rec, wide) { setLivenessType(COLOR_FLASH) }
        lux(60f)
        // One 60 lux reading is held as the only light sample.
        assertEquals(listOf(60f), proc(u).lightSamples)
        // Each frame is lit by the colour most recently flashed, as a real face would reflect it.
        run(8000, { rec.matches.isNotEmpty() }) { u.goVerifyWithBitmap(lit(rec.colors.last())) }
        assertEquals(setOf(Color.WHITE, Color.RED, Color.GREEN, Color.BLUE), rec.colors.toSet())
        // Among tips above 21, only one 22 appears.
        assertEquals(listOf(22), rec.tips.filter { it > 21 })
        assertEquals(listOf(true), rec.matches)
    }

    @Test
    fun colourScoreFailsWhenAChannelMissesItsFlashAndTheTipFollowsExposure() {
        val lux = light()
        val dim = Rec()
        val d = start(dim, wide) { setLivenessType(COLOR_FLASH) }
        val flat = Rec() // a face that does not change under the flashes, as a photo
        val f = start(flat, wide) { setLivenessType(COLOR_FLASH) }
        lux(60f)
        val bright = Rec()
        val b = start(bright, wide) { setLivenessType(COLOR_FLASH) }
        lux(500f) // dim averages 60 and 500 = 280 lux, bright 500 lux: above the 388 bound
        run(8000, { 23 in dim.tips && 24 in bright.tips && 23 in flat.tips }) {
            // Dim and bright are lit in the wrong channel for each flash, while flat keeps plain
            // skin.
            d.goVerifyWithBitmap(lit(dim.colors.last(), true))
            f.goVerifyWithBitmap(lit(Color.WHITE))
            b.goVerifyWithBitmap(lit(bright.colors.last(), true))
        }
        assertEquals(listOf(23), dim.tips.filter { it > 21 })
        assertEquals(listOf(24), bright.tips.filter { it > 21 })
        assertEquals(listOf(23), flat.tips.filter { it > 21 })
        // All three verifiers end paused after the failing score.
        assertTrue(proc(d).isPaused && proc(b).isPaused && proc(f).isPaused)
    }

    @Test
    fun irVerificationChecksTheIrFrameAndTipsMinusThirtyWithout() {
        val rec = Rec()
        val u = start(rec) { setLivenessType(IR) }
        // With a face in both frames the match succeeds and tip -30 never appears.
        run(2000, { rec.matches.isNotEmpty() }) { u.goVerifyWithIR(frame(faceA()), frame(faceA())) }
        assertEquals(listOf(true), rec.matches)
        assertFalse(-30 in rec.tips)

        val faceless = Rec()
        val w = start(faceless) { setLivenessType(IR) }
        // A blank first frame gives -31 and no comparison.
        run(2000, { -31 in faceless.tips }) { w.goVerifyWithIR(frame(), frame(faceA())) }
        assertTrue(-31 in faceless.tips)
        assertEquals(emptyList<Boolean>(), faceless.matches)

        val noIr = Rec()
        val v = start(noIr) { setLivenessType(IR_MOTION) }
        // IR_MOTION fed only plain bitmaps gives tip -30.
        run(2000, { -30 in noIr.tips }) { v.goVerifyWithBitmap(frame(faceA())) }
        assertTrue(-30 in noIr.tips)
    }

    @Test
    fun livenessOnlyReportsTheScoreOnceWithoutComparing() {
        val rec = Rec()
        val u = start(rec) { setLivenessType(COLOR_FLASH_MOTION).setLivenessOnly(true) }
        var n = 0
        // From the first tip 20 on, frames are lit by the flashed colour; before that they act out
        // the asked motion.
        val send = { u.goVerifyWithBitmap(if (20 in rec.tips) lit(rec.colors.last()) else act(rec.motion, n++ % 2 == 0)) }
        run(8000, { rec.live.isNotEmpty() }, send)
        // 300 ms more of frames shows that the score is not reported a second time.
        run(300, send = send)
        assertEquals(1, rec.live.size)
        assertEquals(0.98f, rec.live[0], 0.001f)
        assertTrue(22 in rec.tips && rec.matches.isEmpty())
    }

    @Test
    fun controlsAndParameterChecks() {
        // A verifier without parameters logs once under the tag "AI".
        FaceVerifyUtils().goVerifyWithBitmap(frame(faceA()))
        assertEquals(1, ShadowLog.getLogsForTag("AI").size)

        val rec = Rec()
        val b = FaceProcessBuilder.Builder(ctx).setFaceFeature(featureOf(faceA())).setProcessCallBack(rec)
            .setThreshold(0.5f).setLivenessStepSize(3).setCompareDurationTime(8000).setMotionLivenessTimeOut(30)
            .setMotionLivenessTypes(1, 2).create()
        val u = FaceVerifyUtils()
        u.setDetectorParams(b)
        // Five toasts appear for the settings given. Of the values the test reads back, the step
        // size becomes 1, the duration becomes 5000, and the motion types grow to all five.
        assertEquals(5, ShadowToast.shownToastCount())
        assertEquals(1, b.livenessStepSize)
        assertEquals(5000, b.compareDurationTime)
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5), b.motionLivenessTypes)

        run(500) { u.goVerifyWithBitmap(frame(faceA())) }
        // While paused, frames only tip -11 and nothing is compared. retryVerify lets the next
        // frames match.
        u.pauseProcess()
        run(800) { u.goVerifyWithBitmap(frame(faceA())) }
        assertEquals(-11, rec.tips.last())
        assertTrue(rec.matches.isEmpty())
        u.retryVerify()
        run(1500, { rec.matches.isNotEmpty() }) { u.goVerifyWithBitmap(frame(faceA())) }
        assertEquals(listOf(true), rec.matches)

        // A light sensor has to exist for colour flash to register a listener.
        light()
        val gone = Rec()
        val c = start(gone) { setLivenessType(COLOR_FLASH) }
        val first = proc(c).lightSensorListener
        // A retry swaps in a new listener and unregisters the old one; destroyProcess unregisters
        // the new one too.
        c.retryVerify()
        val seq = proc(c).lightSensorListener
        assertFalse(sensors.hasListener(first))
        assertTrue(sensors.hasListener(seq))
        c.destroyProcess()
        assertFalse(sensors.hasListener(seq))
        // Frames after destroyProcess produce no tips.
        c.goVerifyWithBitmap(frame(faceA()))
        assertTrue(gone.tips.isEmpty())
        assertEquals("face detector released", ShadowLog.getLogsForTag("FaceAIDetector").last().msg)
    }

    @Test
    fun evaluateFaceSimiByBitmapScoresTwoFramesOfOneFaceAboveTwoFaces() {
        val u = FaceVerifyUtils()
        // Face A drawn at two positions scores above 0.95, A against B scores below 0.85, and a
        // null second bitmap scores 0.
        val same = u.evaluateFaceSimiByBitmap(ctx, crop(faceA()), crop(faceA(100, 150)))
        val other = u.evaluateFaceSimiByBitmap(ctx, crop(faceA()), crop(faceB()))
        assertTrue("$same $other", same > 0.95f && other < 0.85f)
        assertEquals(0f, u.evaluateFaceSimiByBitmap(ctx, crop(faceA()), null), 0f)
    }
}
