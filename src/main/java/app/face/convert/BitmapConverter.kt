package app.face.convert

import android.graphics.Bitmap

object BitmapConverter {

    /** Mean luma, 0 to 255, of the bitmap's pixels within width x height. */
    @JvmStatic
    fun getBrightness(bitmap: Bitmap, width: Int, height: Int): Float {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        if (pixels.isEmpty()) return 0f
        var sum = 0L
        for (p in pixels) {
            sum += (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
        }
        return sum.toFloat() / pixels.size
    }

    /** An ARGB_8888 copy scaled to width x height. */
    @JvmStatic
    fun convertBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val copy = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        if (copy.width == width && copy.height == height) return copy
        return Bitmap.createScaledBitmap(copy, width, height, true)
    }
}
