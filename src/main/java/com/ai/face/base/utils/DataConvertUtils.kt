/*
 * Converts camera frames into Bitmaps, either from NV21 bytes through a JPEG round trip and a
 * Matrix, or from a CameraX ImageProxy through LibYuv's I420 conversion. The ImageProxy path packs
 * LibYuv's byte output into ARGB ints, splitting the pixels into 1024-pixel chunks filled by
 * parallel coroutines. copyProxyToBitmap instead writes the bytes straight into a caller's bitmap.
 */
package com.ai.face.base.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.ImageProxy
import com.face.libyuv.FourCC
import com.face.libyuv.LibYuv
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object DataConvertUtils {

    @JvmStatic
    fun NV21Data2Bitmap(frameByte: ByteBuffer, previewWidth: Int, previewHeight: Int, rotationDegrees: Int, isFrontCamera: Boolean): Bitmap? {
        // Reads from position 0 up to the limit, whatever the buffer's current position.
        frameByte.rewind()
        val size = frameByte.limit()
        val frameBytes = ByteArray(size)
        frameByte.get(frameBytes, 0, size)
        try {
            val yuvImage = YuvImage(frameBytes, ImageFormat.NV21, previewWidth, previewHeight, null)
            val stream = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, previewWidth, previewHeight), 100, stream)
            val bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size())
            stream.close()
            val matrix = Matrix()
            // Rotation is applied before the mirror, so front-camera frames are flipped left to
            // right in the rotated orientation.
            matrix.postRotate(rotationDegrees.toFloat())
            val mirrorX = if (isFrontCamera) -1f else 1f
            val mirrorY = 1f
            matrix.postScale(mirrorX, mirrorY)
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            return rotatedBitmap
        } catch (e: Exception) {
            Log.e("VisionProcessorBase", "Error: " + e.message)
        }
        return null
    }

    @JvmStatic
    @Deprecated("")
    fun imageProxy2Bitmap(imageProxy: ImageProxy, rotation: Int, isMirror: Boolean): Bitmap {
        // rotation and isMirror are ignored; rotation comes from the proxy's own image info.
        return imageProxy2Bitmap(imageProxy)
    }

    @JvmStatic
    fun imageProxy2Bitmap(imageProxy: ImageProxy): Bitmap {
        val rotation = imageProxy.imageInfo.rotationDegrees
        val i420 = LibYuv.imageToI420(imageProxy.image!!, rotation)

        var width = imageProxy.width
        var height = imageProxy.height

        // The rotation is passed to LibYuv, so for 90 or 270 the output sizes swap: a 640x480
        // frame at 90 becomes 480 wide and 640 high.
        if (rotation == 90 || rotation == 270) {
            width = imageProxy.height
            height = imageProxy.width
        }

        val abgrPixels = LibYuv.convertFromI420(i420,
            width,
            height, FourCC.FOURCC_ABGR)
        val bitmapImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(abgrPixels.size/4)
        val chunkStarts = pixels.indices step 1024
        // runBlocking holds the caller until every chunk coroutine on the Default pool finishes,
        // so pixels is complete before setPixels.
        runBlocking(Dispatchers.Default) {
            fillPixelsChunked(chunkStarts.toList(),pixels, abgrPixels)
        }
        bitmapImage.setPixels(pixels,0, width, 0, 0, width, height)
        return bitmapImage
    }

    @JvmStatic
    fun copyProxyToBitmap(imageProxy: ImageProxy, bmp: Bitmap) {
        val rotation = imageProxy.imageInfo.rotationDegrees
        val i420 = LibYuv.imageToI420(imageProxy.image!!, rotation)

        // The bitmap's own size is the output size, so bmp must already match the rotated frame's
        // dimensions; bytes are copied raw, without the channel reordering of imageProxy2Bitmap.
        val width = bmp.width
        val height = bmp.height

        val abgrPixels = LibYuv.convertFromI420(
            i420,
            width,
            height, FourCC.FOURCC_ABGR
        )

        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(abgrPixels))
    }

    @JvmStatic
    fun nv21BytesToBitmap(frameBytes: ByteArray, previewWidth: Int, previewHeight: Int, rotationDegrees: Int): Bitmap? {
        val yuvImage = YuvImage(frameBytes, ImageFormat.NV21, previewWidth, previewHeight, null)
        val stream = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, previewWidth, previewHeight), 100, stream)
        val jpegBytes = stream.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
        if (bitmap == null) return null
        // The source rectangle uses the preview size, which the decoded JPEG has; with rotation 0
        // the decoded bitmap is returned as is.
        return if (rotationDegrees != 0) {
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, previewWidth, previewHeight, matrix, true)
            bitmap.recycle()
            rotatedBitmap
        } else {
            bitmap
        }
    }

    /**
     * Turns RGBA bytes into ARGB ints, one coroutine for each 1024-pixel chunk starting at starts.
     */
    suspend fun fillPixelsChunked(starts: List<Int>, pixels: IntArray, rgba: ByteArray) = coroutineScope {
        for (start in starts) {
            launch {
                // Each coroutine writes a disjoint index range, and the last chunk is cut at
                // pixels.size.
                for (i in start until minOf(start + 1024, pixels.size)) {
                    val b = i * 4
                    // Bytes are read per pixel as R, G, B, A and packed as ARGB: 0x10, 0x20, 0x30,
                    // 0xFF becomes 0xFF102030.
                    pixels[i] = ((rgba[b + 3].toInt() and 0xFF) shl 24) or ((rgba[b].toInt() and 0xFF) shl 16) or
                        ((rgba[b + 1].toInt() and 0xFF) shl 8) or (rgba[b + 2].toInt() and 0xFF)
                }
            }
        }
    }
}
