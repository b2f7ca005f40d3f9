package com.ai.face

import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.ImageIO

/**
 * Host shim: Robolectric's YuvImage cannot compress to JPEG in either graphics mode, so this
 * shadow encodes the NV21 data with the JDK's JPEG writer, as a device's YuvImage would.
 */
@Implements(YuvImage::class)
class JpegYuvImage {
    @RealObject
    lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = real.yuvData; val w = real.width; val h = real.height
        val image = BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB)
        for (y in rect.top until rect.bottom) for (x in rect.left until rect.right) {
            val c = w * h + (y / 2) * w + (x / 2) * 2
            val yy = 1.164f * ((data[y * w + x].toInt() and 0xFF) - 16)
            val v = (data[c].toInt() and 0xFF) - 128; val u = (data[c + 1].toInt() and 0xFF) - 128
            fun clamp(f: Float) = f.toInt().coerceIn(0, 255)
            image.setRGB(x - rect.left, y - rect.top, (clamp(yy + 1.596f * v) shl 16) or
                (clamp(yy - 0.813f * v - 0.391f * u) shl 8) or clamp(yy + 2.018f * u))
        }
        return ImageIO.write(image, "jpeg", stream)
    }
}
