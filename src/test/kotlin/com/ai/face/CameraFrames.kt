/*
 * Turns an ARGB bitmap into camera-style frames for tests. yuv converts one pixel, pixels reads
 * the bitmap row by row, and nv21 and imageProxy lay the converted values out in two layouts. nv21
 * writes a packed NV21 array. imageProxy writes padded semi-planar planes and wraps them in Image,
 * ImageInfo and ImageProxy objects that report the same size and format.
 */
package com.ai.face

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

/** Camera frames made from a picture: NV21 bytes, and a CameraX ImageProxy over a YUV_420_888 Image. */
object CameraFrames {
    /**
     * Uses limited-range coefficients: white (255,255,255) gives Y 235, U 128, V 128, and black
     * gives 16, 128, 128, so Y never reaches 0 or 255.
     */
    private fun yuv(p: Int): Triple<Int, Int, Int> {
        val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
        return Triple(
            (0.257 * r + 0.504 * g + 0.098 * b + 16).toInt(),
            (-0.148 * r - 0.291 * g + 0.439 * b + 128).toInt(),
            (0.439 * r - 0.368 * g - 0.071 * b + 128).toInt()
        )
    }

    /**
     * Pixels come back row-major with a stride equal to the width, so pixel (x,y) sits at y*w+x.
     */
    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    fun nv21(b: Bitmap): ByteArray {
        val w = b.width; val h = b.height; val px = pixels(b)
        // NV21 holds w*h luma bytes, then w*h/2 chroma bytes; a 64x48 picture gives 3072 + 1536
        // bytes.
        val out = ByteArray(w * h * 3 / 2)
        for (y in 0 until h) for (x in 0 until w) {
            val (yy, u, v) = yuv(px[y * w + x])
            out[y * w + x] = yy.toByte()
            // Each 2x2 block takes its chroma from its top-left pixel. The block's V then U go at
            // chroma row y/2, columns x and x+1, so V sits on even offsets and U on odd ones.
            if (y % 2 == 0 && x % 2 == 0) {
                out[w * h + (y / 2) * w + x] = v.toByte(); out[w * h + (y / 2) * w + x + 1] = u.toByte()
            }
        }
        return out
    }

    /** Y rows padded by 16 bytes; U and V interleaved in one buffer (pixel stride 2), as cameras give them. */
    fun imageProxy(b: Bitmap, rotation: Int): ImageProxy {
        // Rows are 16 bytes wider than the picture, so a reader that steps by width instead of row
        // stride drifts by 16 bytes per row.
        val w = b.width; val h = b.height; val px = pixels(b); val stride = w + 16
        val yPlane = ByteArray(stride * h); val uv = ByteArray(stride * h / 2)
        for (y in 0 until h) for (x in 0 until w) {
            val (yy, u, v) = yuv(px[y * w + x])
            yPlane[y * stride + x] = yy.toByte()
            // This buffer interleaves U first, then V, the reverse of nv21's order.
            if (y % 2 == 0 && x % 2 == 0) { uv[(y / 2) * stride + x] = u.toByte(); uv[(y / 2) * stride + x + 1] = v.toByte() }
        }
        fun plane(buffer: ByteBuffer, pixelStride: Int) = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = pixelStride
            override fun getBuffer() = buffer
        }
        // The U plane reads the interleaved buffer from byte 0 and the V plane from byte 1, each
        // with pixel stride 2, so both planes share one memory block.
        val planes = arrayOf(plane(ByteBuffer.wrap(yPlane), 1), plane(ByteBuffer.wrap(uv), 2),
            plane(ByteBuffer.wrap(uv, 1, uv.size - 1).slice(), 2))
        val image = object : Image() {
            override fun getFormat() = 35
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes
            override fun close() {}
        }
        val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            // The rotation passed in is the only rotation a reader of this frame sees.
            override fun getRotationDegrees() = rotation
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        return object : ImageProxy {
            var closed = false
            override fun close() { closed = true }
            override fun getCropRect() = Rect(0, 0, w, h)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = 35
            override fun getHeight() = h
            override fun getWidth() = w
            /**
             * The proxy's own planes are empty; only the wrapped Image carries pixel data.
             */
            override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
            override fun getImageInfo() = info
            override fun getImage() = image
        }
    }
}
