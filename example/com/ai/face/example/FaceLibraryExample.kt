package com.ai.face.example

import android.graphics.Bitmap
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceSearch.search.Image2FaceFeature
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessCallBack
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/**
 * A short tour of the library with Robolectric as the Android host: two drawn faces are enrolled,
 * then frames of one of them are searched (1:N) and verified (1:1).
 * Run with: mvn -q test -Dtest=FaceLibraryExample
 */
@RunWith(RobolectricTestRunner::class)
class FaceLibraryExample {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A frame as the face stand-in reads it: a face rectangle on a plain background, black eyes in
     * its upper half and a black mouth in its lowest 40%.
     */
    private fun drawFace(eyeY: Int, eyeGap: Int, mouthWidth: Int): Bitmap {
        val width = 480
        val pixels = IntArray(width * 640) { 0xFF2040A0.toInt() }
        fun fill(left: Int, top: Int, w: Int, h: Int, color: Int) {
            for (y in top until top + h) for (x in left until left + w) pixels[y * width + x] = color
        }
        fill(60, 100, 360, 440, 0xFFE0B090.toInt())
        fill(240 - eyeGap - 25, 100 + eyeY, 50, 40, 0xFF000000.toInt())
        fill(240 + eyeGap - 25, 100 + eyeY, 50, 40, 0xFF000000.toInt())
        fill(240 - mouthWidth / 2, 450, mouthWidth, 4, 0xFF000000.toInt())
        return Bitmap.createBitmap(pixels, width, 640, Bitmap.Config.ARGB_8888)
    }

    /** Sends a frame every 50 ms and lets the main thread run, until done() or 5 seconds. */
    private fun feedFrames(frame: Bitmap, send: (Bitmap) -> Unit, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            send(frame)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun run() {
        val alice = drawFace(eyeY = 134, eyeGap = 90, mouthWidth = 120)
        val bob = drawFace(eyeY = 77, eyeGap = 45, mouthWidth = 200)

        // Enrol: extract each face's feature and store it in the face library.
        val features = HashMap<String, String>()
        for ((name, frame) in listOf("alice" to alice, "bob" to bob)) {
            Image2FaceFeature.getInstance(context).getFaceFeatureByBitmap(frame, name, object : Image2FaceFeature.Callback {
                override fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String) {
                    features[faceID] = faceFeature
                }

                override fun onFailed(msg: String) = println("Feature of $name failed: $msg")
            })
        }
        // The library refuses database work on the main thread.
        thread {
            for ((name, feature) in features) {
                FaceSearchFeatureManger.getInstance(context).insertFaceFeature(name, feature, System.currentTimeMillis(), "example", "demo")
            }
        }.join()
        println("Enrolled: ${features.keys.sorted()}")

        // 1:N search on frames of alice, on a screen in the resumed state.
        val screen = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        var found = false
        val engine = FaceSearchEngine.getInstance()
        engine.initSearchParams(SearchProcessBuilder.Builder(context, screen, object : SearchProcessCallBack() {
            override fun onMostSimilar(faceID: String, score: Float, bitmap: Bitmap) {
                println("1:N search: most similar face is $faceID, score %.3f".format(score))
                found = true
            }
        }).setThreshold(0.9f).create())
        feedFrames(alice, engine::runSearchWithBitmap) { found }
        engine.stopSearchProcess()

        // 1:1 verification of alice's frames against her stored feature.
        var verified = false
        val verify = FaceVerifyUtils()
        verify.setDetectorParams(FaceProcessBuilder.Builder(context).setFaceFeature(features["alice"])
            .setThreshold(0.85f).setProcessCallBack(object : ProcessCallBack() {
                override fun onVerifyMatched(isMatched: Boolean, similarity: Float, silentLivenessScore: Float, bitmap: Bitmap) {
                    println("1:1 verification: matched=$isMatched, similarity %.3f".format(similarity))
                    verified = true
                }
            }).create())
        feedFrames(alice, verify::goVerifyWithBitmap) { verified }
        verify.destroyProcess()
    }
}
