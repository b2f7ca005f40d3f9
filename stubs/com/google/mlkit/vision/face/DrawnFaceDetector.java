// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which is not served here.
// It finds faces drawn on a plain background by this convention:
// - The background is the colour of the frame's top-left pixel. A pixel is "face" when
//   |dR|+|dG|+|dB| against it is over 60. Each run of consecutive columns holding face pixels is
//   one face; its box spans the rows holding face pixels in those columns (left/top inclusive,
//   right/bottom exclusive). Faces are returned left to right; no face pixel gives an empty list.
// - Inside a box, "dark" pixels (luma = (299R+587G+114B)/1000 < 60) are features: in the upper
//   half of the box, left of the box's centre line the left eye (the eye on the image's left),
//   right of it the right eye; in the lowest 40% of the box the mouth. A pixel belongs to a region
//   when its centre (x+0.5, y+0.5) lies in it; eye centroids use pixel centres too.
// - Eye open probability = min(1, eye's dark height (max y - min y + 1) / (0.08 x box height));
//   an eye with no dark pixel gives 0.
// - Yaw (Y) = 60 x (mean eye centroid x - box centre x) / (box width / 2); pitch (X) =
//   60 x (0.35 x box height - (mean eye centroid y - box top)) / (box height / 2); both 0 with no
//   eye. Roll (Z) = atan2 angle in degrees of the line from the left eye centroid to the right
//   one; 0 with fewer than two eyes.
// - Mouth: contour 9 (UPPER_LIP_BOTTOM) has, for each mouth column with dark pixels, the point
//   (x, smallest dark y); contour 10 (LOWER_LIP_TOP) the point (x, largest dark y + 1). Smiling
//   probability = clamp((mouth width / box width - 0.25) / 0.25, 0, 1), mouth width being the
//   span of its dark columns. No mouth pixel: no contours and smiling probability 0.
// So an eye drawn 30 px tall in a 360 px box is open, a 2 px line is closed; eyes shifted right
// turn the head; a tall mouth is open.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DrawnFaceDetector {
    private DrawnFaceDetector() {
    }

    public static List<Face> detect(Bitmap frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        List<Face> faces = new ArrayList<>();
        if (w == 0 || h == 0) {
            return faces;
        }
        int[] px = new int[w * h];
        frame.getPixels(px, 0, w, 0, 0, w, h);
        int bg = px[0];
        // First and last row holding a face pixel, per column (-1: none).
        int[] colTop = new int[w];
        int[] colBottom = new int[w];
        Arrays.fill(colTop, -1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (colorDistance(px[y * w + x], bg) > 60) {
                    if (colTop[x] < 0) {
                        colTop[x] = y;
                    }
                    colBottom[x] = y;
                }
            }
        }
        int x = 0;
        while (x < w) {
            if (colTop[x] < 0) {
                x++;
                continue;
            }
            int left = x;
            int top = colTop[x];
            int bottom = colBottom[x];
            while (x < w && colTop[x] >= 0) {
                top = Math.min(top, colTop[x]);
                bottom = Math.max(bottom, colBottom[x]);
                x++;
            }
            faces.add(describe(px, w, new Rect(left, top, x, bottom + 1)));
        }
        return faces;
    }

    private static Face describe(int[] px, int w, Rect box) {
        int bw = box.width();
        int bh = box.height();
        float centreX = box.left + bw / 2f;
        float eyeLimit = box.top + bh / 2f;
        float mouthStart = box.bottom - 0.4f * bh;

        // Index 0: left eye, 1: right eye.
        int[] count = new int[2];
        double[] sumX = new double[2];
        double[] sumY = new double[2];
        int[] minY = {Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] maxY = {-1, -1};
        // Mouth: first and last dark row per column of the box (-1: none).
        int[] mouthTop = new int[bw];
        int[] mouthBottom = new int[bw];
        Arrays.fill(mouthTop, -1);

        for (int y = box.top; y < box.bottom; y++) {
            float cy = y + 0.5f;
            boolean inEyes = cy < eyeLimit;
            boolean inMouth = cy >= mouthStart;
            if (!inEyes && !inMouth) {
                continue;
            }
            for (int x = box.left; x < box.right; x++) {
                if (luma(px[y * w + x]) >= 60) {
                    continue;
                }
                if (inEyes) {
                    int e = x + 0.5f < centreX ? 0 : 1;
                    count[e]++;
                    sumX[e] += x + 0.5;
                    sumY[e] += cy;
                    minY[e] = Math.min(minY[e], y);
                    maxY[e] = Math.max(maxY[e], y);
                } else {
                    int i = x - box.left;
                    if (mouthTop[i] < 0) {
                        mouthTop[i] = y;
                    }
                    mouthBottom[i] = y;
                }
            }
        }

        float[] open = new float[2];
        double eyesX = 0;
        double eyesY = 0;
        int eyes = 0;
        for (int e = 0; e < 2; e++) {
            if (count[e] > 0) {
                open[e] = Math.min(1f, (maxY[e] - minY[e] + 1) / (0.08f * bh));
                eyesX += sumX[e] / count[e];
                eyesY += sumY[e] / count[e];
                eyes++;
            }
        }
        float yaw = 0;
        float pitch = 0;
        float roll = 0;
        if (eyes > 0) {
            eyesX /= eyes;
            eyesY /= eyes;
            yaw = (float) (60 * (eyesX - centreX) / (bw / 2.0));
            pitch = (float) (60 * (0.35 * bh - (eyesY - box.top)) / (bh / 2.0));
        }
        if (eyes == 2) {
            double dx = sumX[1] / count[1] - sumX[0] / count[0];
            double dy = sumY[1] / count[1] - sumY[0] / count[0];
            roll = (float) Math.toDegrees(Math.atan2(dy, dx));
        }

        List<PointF> upper = new ArrayList<>();
        List<PointF> lower = new ArrayList<>();
        int firstCol = -1;
        int lastCol = -1;
        for (int i = 0; i < bw; i++) {
            if (mouthTop[i] >= 0) {
                upper.add(new PointF(box.left + i, mouthTop[i]));
                lower.add(new PointF(box.left + i, mouthBottom[i] + 1));
                if (firstCol < 0) {
                    firstCol = i;
                }
                lastCol = i;
            }
        }
        List<FaceContour> contours = new ArrayList<>();
        float smiling = 0;
        if (!upper.isEmpty()) {
            contours.add(new FaceContour(FaceContour.UPPER_LIP_BOTTOM, upper));
            contours.add(new FaceContour(FaceContour.LOWER_LIP_TOP, lower));
            float mouthWidth = lastCol - firstCol + 1;
            smiling = Math.max(0f, Math.min(1f, (mouthWidth / bw - 0.25f) / 0.25f));
        }
        return new Face(box, pitch, yaw, roll, open[0], open[1], smiling, contours);
    }

    private static int colorDistance(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff))
                + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }

    private static int luma(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }
}
