// Stand-in for the native libyuv binding, which is not served here.
package com.face.libyuv;

public final class FourCC {
    /** 'A','B','G','R' packed little-endian; bytes in memory are R,G,B,A. */
    public static final int FOURCC_ABGR = 'A' | ('B' << 8) | ('G' << 16) | ('R' << 24);

    private FourCC() {
    }
}
