package com.ai.face

import android.graphics.Bitmap
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Draws frames the way the face stand-in reads them (see stubs/.../DrawnFaceDetector.java):
 * a plain background, a face rectangle of another colour, black eyes in its upper half and a black
 * mouth in its lowest 40%.
 */
object DrawnFaces {
    const val BACKGROUND = 0xFF2040A0.toInt()
    private const val SKIN = 0xFFE0B090.toInt()
    private const val DARK = 0xFF000000.toInt()

    class Face(
        val left: Int, val top: Int, val width: Int = 360, val height: Int = 440,
        val eyeHeight: Int = 40, val eyeShiftX: Int = 0, val eyeY: Float = 0.35f, val eyeGap: Int = 90,
        val mouthWidth: Int = 120, val mouthHeight: Int = 4, val skin: Int = SKIN, val nose: Boolean = false,
        val rightEyeRaise: Int = 0 // px the right eye sits higher than the left: a tilted (rolled) head
    )

    /** Face A: wide-set eyes, small mouth. */
    fun faceA(left: Int = 60, top: Int = 100) = Face(left, top)

    /** Face B: close-set high eyes, a nose and a wide mouth. */
    fun faceB(left: Int = 60, top: Int = 100) =
        Face(left, top, eyeY = 0.22f, eyeGap = 45, mouthWidth = 200, nose = true, skin = 0xFFC08060.toInt())

    fun frame(vararg faces: Face, width: Int = 480, height: Int = 640): Bitmap {
        val px = IntArray(width * height) { BACKGROUND }
        fun rect(l: Int, t: Int, w: Int, h: Int, c: Int) {
            for (y in maxOf(0, t) until minOf(height, t + h)) for (x in maxOf(0, l) until minOf(width, l + w)) px[y * width + x] = c
        }
        for (f in faces) {
            rect(f.left, f.top, f.width, f.height, f.skin)
            val cx = f.left + f.width / 2 + f.eyeShiftX
            val eyeTop = f.top + (f.height * f.eyeY).toInt() - f.eyeHeight / 2
            rect(cx - f.eyeGap - 25, eyeTop, 50, f.eyeHeight, DARK)
            rect(cx + f.eyeGap - 25, eyeTop - f.rightEyeRaise, 50, f.eyeHeight, DARK)
            if (f.nose) rect(f.left + f.width / 2 - 10, f.top + f.height / 2, 20, f.height / 10, DARK)
            rect(f.left + (f.width - f.mouthWidth) / 2, f.top + f.height * 4 / 5, f.mouthWidth, f.mouthHeight, DARK)
        }
        return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }

    /** Feeds frames for the given time, one every stepMs, running the main looper in between. */
    fun feed(ms: Long, stepMs: Long = 60, send: () -> Unit) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            send()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(stepMs)
        }
    }
}
