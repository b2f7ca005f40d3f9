/*
 * Checks that camera data converts back to the pictures it came from. A four-colour picture goes
 * through CameraFrames as NV21 bytes or as an ImageProxy, and each quadrant's colour must then
 * appear in the corner that rotation and mirroring move it to. Chunked pixel filling must reach
 * every pixel, including those in a short final chunk. Both camera entry points of FaceVerifyUtils
 * must find a drawn face. Colours match within a per-channel tolerance because the YUV round trip
 * and the JPEG step through JpegYuvImage both shift values.
 */
package com.ai.face.base

import android.graphics.Bitmap
import com.ai.face.CameraFrames
import com.ai.face.JpegYuvImage
import com.ai.face.DrawnFaces
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import kotlin.math.abs

/** Native graphics: the legacy shadows neither decode JPEG nor copy pixel buffers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [JpegYuvImage::class])
@RunWith(RobolectricTestRunner::class)
class DataConvertUtilsTest {
    // Red equals blue in each colour: the host's native bitmaps keep B,G,R,A in memory where a
    // device keeps R,G,B,A, so copyPixelsFromBuffer would swap them here.
    private val grey = 0xFF404040.toInt(); private val green = 0xFF20C020.toInt()
    private val magenta = 0xFFC020C0.toInt(); private val white = 0xFFF0F0F0.toInt()

    /** 64x48: grey top-left, green top-right, magenta bottom-left, white bottom-right. */
    private fun quadrants(w: Int = 64, h: Int = 48): Bitmap {
        // Index i is row i/w and column i%w; at 64x48 the left half is columns 0-31 and the top
        // half is rows 0-23.
        val px = IntArray(w * h) { i ->
            val left = i % w < w / 2; val top = i / w < h / 2
            if (top) (if (left) grey else green) else (if (left) magenta else white)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Compares red, green and blue with a tolerance below 30 each and ignores alpha. Rounding in
     * the YUV conversion and the JPEG encoding both move channel values a little.
     */
    private fun assertColor(expected: Int, bitmap: Bitmap, x: Int, y: Int) {
        val p = bitmap.getPixel(x, y)
        for (shift in intArrayOf(16, 8, 0)) {
            val d = abs(((p shr shift) and 0xFF) - ((expected shr shift) and 0xFF))
            assertTrue("pixel $x,$y ${Integer.toHexString(p)} vs ${Integer.toHexString(expected)}", d < 30)
        }
    }

    /** Corner colours top-left, top-right, bottom-left, bottom-right of a converted frame. */
    private fun assertCorners(b: Bitmap, tl: Int, tr: Int, bl: Int, br: Int) {
        // Samples lie 4 pixels in from each edge, away from quadrant borders, where shared 2x2
        // chroma blurs colours.
        assertColor(tl, b, 4, 4); assertColor(tr, b, b.width - 5, 4)
        assertColor(bl, b, 4, b.height - 5); assertColor(br, b, b.width - 5, b.height - 5)
    }

    @Test
    fun nv21BecomesThePictureRotatedAndMirrored() {
        val nv21 = CameraFrames.nv21(quadrants())
        val upright = DataConvertUtils.nv21BytesToBitmap(nv21, 64, 48, 0)!!
        assertEquals(64, upright.width); assertEquals(48, upright.height)
        assertCorners(upright, grey, green, magenta, white)

        // A 90 rotation turns clockwise and swaps the sides to 48x64. The bottom-left magenta
        // moves to top-left and the top-left grey to top-right.
        val turned = DataConvertUtils.nv21BytesToBitmap(nv21, 64, 48, 90)!!
        assertEquals(48, turned.width); assertEquals(64, turned.height)
        assertCorners(turned, magenta, grey, white, green)

        // With mirroring on, the 90-rotated picture is also flipped left to right, so its corners
        // become grey, magenta, green, white.
        val front = DataConvertUtils.NV21Data2Bitmap(ByteBuffer.wrap(nv21), 64, 48, 90, true)!!
        assertEquals(48, front.width)
        assertCorners(front, grey, magenta, green, white)
    }

    @Test
    fun imageProxyBecomesThePictureRotatedByItsRotation() {
        val picture = quadrants()
        assertCorners(DataConvertUtils.imageProxy2Bitmap(CameraFrames.imageProxy(picture, 0)), grey, green, magenta, white)
        // A rotation of 270 turns the picture counter-clockwise. The top-right green moves to
        // top-left and the bottom-left magenta to bottom-right.
        val rotated = DataConvertUtils.imageProxy2Bitmap(CameraFrames.imageProxy(picture, 270))
        assertEquals(48, rotated.width); assertEquals(64, rotated.height)
        assertCorners(rotated, green, white, grey, magenta)

        val target = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // At 180, a same-sized target gets each colour in the diagonally opposite corner.
        DataConvertUtils.copyProxyToBitmap(CameraFrames.imageProxy(picture, 180), target)
        assertCorners(target, white, magenta, green, grey)
    }

    @Test
    fun fillPixelsChunkedFillsEveryPixelIncludingAShortLastChunk() {
        // Chunks start at 0, 1024 and 2048, so the last chunk holds only 452 pixels.
        val count = 2500
        // Every pixel's R, G and B bytes equal its index mod 251 and alpha is 0xFF. Pixel 300
        // should therefore read 0xFF313131, since 300-251 = 49 = 0x31. Because the three channels
        // are equal, channel order does not matter here.
        val rgba = ByteArray(count * 4) { i -> if (i % 4 == 3) -1 else (i / 4 % 251).toByte() }
        val pixels = IntArray(count)
        runBlocking { DataConvertUtils.fillPixelsChunked((0 until count step 1024).toList(), pixels, rgba) }
        for (i in 0 until count) {
            val v = i % 251
            assertEquals((0xFF shl 24) or (v shl 16) or (v shl 8) or v, pixels[i])
        }
    }

    @Test
    fun verificationFindsTheDrawnFaceInCameraFrames() {
        val frame = DrawnFaces.frame(DrawnFaces.faceA())
        val nv21 = CameraFrames.nv21(frame)
        // The same drawn frame goes once through the ImageProxy path and once through the NV21
        // path, each at rotation 0, and each with a fresh verifier.
        for (send in listOf<(FaceVerifyUtils) -> Unit>(
            { it.goVerifyWithImageProxy(CameraFrames.imageProxy(frame, 0)) },
            { it.goVerifyWithNV21Bytes(nv21, frame.width, frame.height, 0) })) {
            val tips = ArrayList<Int>()
            val callBack = object : ProcessCallBack() { override fun onProcessTips(tip: Int) { tips.add(tip) } }
            val utils = FaceVerifyUtils()
            utils.setDetectorParams(FaceProcessBuilder.Builder(RuntimeEnvironment.getApplication())
                .setFaceFeature("").setProcessCallBack(callBack).create())
            // One frame is sent, so the tip list must hold exactly one tip.
            send(utils)
            // -10: one face found, of a size the comparison takes.
            assertEquals(listOf(-10), tips)
        }
    }
}
