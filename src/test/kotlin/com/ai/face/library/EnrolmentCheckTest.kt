/*
 * Drives the enrolment image check, BaseImageDispose, with frames drawn by DrawnFaces and records
 * every callback in Recorder. tipFor sends one frame through a new check and returns the last tip
 * given. This lets single-frame rejections and the pose and eye limits of each face mode be
 * written as a table of expected tip codes. The first test also keeps feeding a good face until
 * the check completes, which takes more than a second.
 */
package com.ai.face.library

import android.graphics.Bitmap
import com.ai.face.DrawnFaces.Face
import com.ai.face.DrawnFaces.faceA
import com.ai.face.DrawnFaces.frame
import com.ai.face.base.baseImage.BaseImageCallBack
import com.ai.face.base.baseImage.BaseImageDispose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnrolmentCheckTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The two onCompleted overloads both add to completed; only the three-argument overload adds
     * to converted, so the size of converted shows which overload ran.
     */
    class Recorder : BaseImageCallBack() {
        val tips = ArrayList<Int>()
        val completed = ArrayList<Pair<Bitmap, Float>>()
        val converted = ArrayList<Bitmap?>()
        override fun onProcessTips(tips: Int) { this.tips += tips }
        override fun onCompleted(bitmap: Bitmap, silentLivenessScore: Float) { completed += bitmap to silentLivenessScore }
        override fun onCompleted(bitmap: Bitmap, silentLivenessScore: Float, faceBitmap: Bitmap?) {
            completed += bitmap to silentLivenessScore; converted += faceBitmap
        }
    }

    /** The last tip a fresh check gives for one frame holding this face (none: no face). */
    private fun tipFor(face: Face?, faceMode: Int = 0): Int {
        val recorder = Recorder()
        BaseImageDispose(context, faceMode, recorder).dispose(if (face == null) frame() else frame(face))
        return recorder.tips.last()
    }

    @Test
    fun enrolmentTipsBadFramesThenCompletesOnAGoodFaceHeldOverASecond() {
        // An empty frame gives -7, a small face gives -9, a face drawn at left 20 with width 420
        // gives -8, and eyes drawn 2 high give 36.
        assertEquals(-7, tipFor(null))
        assertEquals(-9, tipFor(Face(100, 100, width = 150, height = 180, eyeGap = 30)))
        assertEquals(-8, tipFor(Face(20, 100, width = 420)))
        assertEquals(36, tipFor(Face(60, 100, eyeHeight = 2)))

        val recorder = Recorder()
        val check = BaseImageDispose(context, 0, recorder)
        val good = frame(faceA())
        val start = System.currentTimeMillis()
        // Frames are fed every 50 ms for up to 2500 ms until the first completion, which must come
        // only after more than a second of holding the face.
        while (recorder.completed.isEmpty() && System.currentTimeMillis() - start < 2500) {
            check.dispose(good)
            Thread.sleep(50)
        }
        assertTrue(System.currentTimeMillis() - start > 1000)
        // Three more frames bring exactly one further completion. With converted holding one
        // entry, that means one completion came through each overload, both with score 1.0. Across
        // the whole run, the only tips given are -10 and 30.
        repeat(3) { check.dispose(good) }
        assertEquals(listOf(good to 1.0f, good to 1.0f), recorder.completed)
        assertNotNull(recorder.converted.single())
        assertEquals(setOf(-10, 30), recorder.tips.toSet())
    }

    /** Yaw = eye shift / 3, pitch = 120 x (0.35 - eyeY), roll from the raised right eye; eye open = height / 35.2. */
    @Test
    fun poseAndEyeLimitsFollowFaceMode() {
        // Each face maps face modes to the tip they give; 30 means the face passes. Yaw from
        // eyeShiftX 30 is 10, which mode 1 rejects (31) and mode 0 accepts, and 60 (yaw 20) fails
        // only in mode 0 and above. Pitch from eyeY 0.25 is 120 x 0.10 = 12, which fails mode 1,
        // and from 0.15 it is 24, which fails mode 0. Eye height 4 gives 0.114 and fails mode 1;
        // eye height 3 gives 0.085 and fails mode 0.
        val cases = listOf(
            Face(60, 100, eyeShiftX = 30) to mapOf(1 to 31, 0 to 30),
            Face(60, 100, eyeShiftX = -30) to mapOf(1 to 32),
            Face(60, 100, eyeShiftX = 60) to mapOf(0 to 31, -1 to 30),
            Face(60, 100, eyeShiftX = 24) to mapOf(2 to 31, 1 to 30),
            Face(60, 100, rightEyeRaise = 70) to mapOf(1 to 35, 0 to 30),
            Face(60, 100, eyeY = 0.2f, rightEyeRaise = -70) to mapOf(1 to 35, 0 to 30),
            Face(60, 100, eyeY = 0.25f) to mapOf(1 to 33, 0 to 30),
            Face(60, 100, eyeY = 0.45f) to mapOf(1 to 34),
            Face(60, 100, eyeY = 0.15f) to mapOf(0 to 33, -1 to 30),
            Face(60, 100, eyeHeight = 4) to mapOf(1 to 36, 0 to 30),
            Face(60, 100, eyeHeight = 3) to mapOf(0 to 36, -1 to 30),
            Face(60, 100, eyeHeight = 2, eyeShiftX = 60) to mapOf(0 to 36)
        )
        // Every face is checked in each of its listed modes, and the failure message names the
        // face's drawn parameters.
        for ((face, tips) in cases) for ((mode, tip) in tips) {
            assertEquals("mode $mode eyeShift ${face.eyeShiftX} eyeY ${face.eyeY} raise ${face.rightEyeRaise} eye ${face.eyeHeight}",
                tip, tipFor(face, mode))
        }
    }
}
