package com.ai.face.faceVerify

import android.graphics.Bitmap
import com.ai.face.DrawnFaces
import com.ai.face.DrawnFaces.faceA
import com.ai.face.DrawnFaces.faceB
import com.ai.face.DrawnFaces.frame
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceVerifyTest {
    private val context = RuntimeEnvironment.getApplication()

    class Recorder : ProcessCallBack() {
        val tips = ArrayList<Int>()
        val matches = ArrayList<Pair<Boolean, Float>>()
        override fun onProcessTips(tips: Int) { this.tips.add(tips) }
        override fun onVerifyMatched(isMatched: Boolean, similarity: Float, silentLivenessScore: Float, bitmap: Bitmap?) {
            matches.add(isMatched to similarity)
        }
    }

    private fun featureOf(face: DrawnFaces.Face): String {
        val f = frame(face)
        val crop = Bitmap.createBitmap(f, face.left, face.top, face.width, face.height)
        return FaceAISDKEngine.getInstance(context).croppedBitmap2Feature(crop)
    }

    @Test
    fun plainVerificationMatchesTheSameFaceAndRejectsAnother() {
        val same = Recorder()
        val utils = FaceVerifyUtils()
        utils.setDetectorParams(FaceProcessBuilder.Builder(context).setFaceFeature(featureOf(faceA()))
            .setThreshold(0.85f).setProcessCallBack(same).create())
        DrawnFaces.feed(1400) { utils.goVerifyWithBitmap(frame(faceA())) }
        assertEquals(1, same.matches.size)
        assertTrue(same.matches[0].first)
        assertTrue(same.matches[0].second > 0.85f)
        assertTrue(-10 in same.tips)

        val other = Recorder()
        utils.setDetectorParams(FaceProcessBuilder.Builder(context).setFaceFeature(featureOf(faceA()))
            .setCompareDurationTime(3000).setProcessCallBack(other).create())
        DrawnFaces.feed(3400) { utils.goVerifyWithBitmap(frame(faceB())) }
        assertEquals(listOf(false), other.matches.map { it.first })
    }
}
