// Stand-in for the native libyuv binding, which is not served here. Plain Java conversions:
// YUV_420_888 Image -> rotated, tightly packed I420, and I420 -> R,G,B,A bytes (BT.601).
package com.face.libyuv;

import android.media.Image;

import java.nio.ByteBuffer;

public final class LibYuv {
    private LibYuv() {
    }

    /**
     * Copies a YUV_420_888 image into I420 (Y w*h, then U and V (w/2)*(h/2) each), rotated
     * clockwise by rotationDegrees (0/90/180/270; other values count as 0). At 90 and 270 the
     * output width and height are swapped.
     */
    public static byte[] imageToI420(Image image, int rotationDegrees) {
        int rotation = rotationDegrees == 90 || rotationDegrees == 180 || rotationDegrees == 270
                ? rotationDegrees : 0;
        int w = image.getWidth();
        int h = image.getHeight();
        int cw = w / 2;
        int ch = h / 2;
        Image.Plane[] planes = image.getPlanes();
        byte[] out = new byte[w * h + 2 * cw * ch];
        copyPlane(planes[0], w, h, rotation, out, 0);
        copyPlane(planes[1], cw, ch, rotation, out, w * h);
        copyPlane(planes[2], cw, ch, rotation, out, w * h + cw * ch);
        return out;
    }

    private static void copyPlane(Image.Plane plane, int pw, int ph, int rotation, byte[] out, int off) {
        ByteBuffer buf = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                byte v = buf.get(y * rowStride + x * pixelStride);
                int dst;
                switch (rotation) {
                    case 90:
                        dst = x * ph + (ph - 1 - y);
                        break;
                    case 180:
                        dst = (ph - 1 - y) * pw + (pw - 1 - x);
                        break;
                    case 270:
                        dst = (pw - 1 - x) * ph + y;
                        break;
                    default:
                        dst = y * pw + x;
                }
                out[off + dst] = v;
            }
        }
    }

    /**
     * Converts a tightly packed I420 frame of width x height into width*height*4 bytes in memory
     * order R,G,B,A (A = 255), using BT.601 limited-range formulas. Only FourCC.FOURCC_ABGR is
     * supported.
     */
    public static byte[] convertFromI420(byte[] i420, int width, int height, int fourcc) {
        if (fourcc != FourCC.FOURCC_ABGR) {
            throw new IllegalArgumentException("Unsupported fourcc: " + fourcc);
        }
        int cw = width / 2;
        int ch = height / 2;
        int uOff = width * height;
        int vOff = uOff + cw * ch;
        byte[] out = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            int crow = Math.min(y / 2, ch - 1) * cw;
            for (int x = 0; x < width; x++) {
                int c = crow + Math.min(x / 2, cw - 1);
                float yy = 1.164f * ((i420[y * width + x] & 0xff) - 16);
                int u = (i420[uOff + c] & 0xff) - 128;
                int v = (i420[vOff + c] & 0xff) - 128;
                int o = (y * width + x) * 4;
                out[o] = clamp(yy + 1.596f * v);
                out[o + 1] = clamp(yy - 0.813f * v - 0.391f * u);
                out[o + 2] = clamp(yy + 2.018f * u);
                out[o + 3] = (byte) 255;
            }
        }
        return out;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
