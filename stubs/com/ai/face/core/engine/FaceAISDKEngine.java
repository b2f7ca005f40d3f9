/*
 * Stand-in for the native face recognition model, which cannot be had here. The embedding is the
 * face scaled to 12 x 16 grey levels, mean removed and L2-normalised (192 values); similarity is
 * their cosine, clamped to 0..1. The engine refuses to start outside the licence's valid period.
 */
package com.ai.face.core.engine;

import android.content.Context;
import android.graphics.Bitmap;

import app.facedb.FeatureConverter;
import deviceinfo.LicenseBase;

public final class FaceAISDKEngine {
    private static final int COLUMNS = 12;
    private static final int ROWS = 16;

    private FaceAISDKEngine() {
    }

    public static FaceAISDKEngine getInstance(Context context) {
        if (!LicenseBase.isInValidPeriod(context)) {
            throw new IllegalStateException("Face model licence period has ended");
        }
        return new FaceAISDKEngine();
    }

    public float[] croppedBitmap2Embedding(Bitmap face) {
        int width = face.getWidth();
        int height = face.getHeight();
        int[] pixels = new int[width * height];
        face.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] sums = new float[COLUMNS * ROWS];
        int[] counts = new int[COLUMNS * ROWS];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int cell = (y * ROWS / height) * COLUMNS + x * COLUMNS / width;
                sums[cell] += (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000f;
                counts[cell]++;
            }
        }
        float mean = 0;
        for (int i = 0; i < sums.length; i++) {
            sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
            mean += sums[i] / sums.length;
        }
        float norm = 0;
        for (int i = 0; i < sums.length; i++) {
            sums[i] -= mean;
            norm += sums[i] * sums[i];
        }
        norm = (float) Math.sqrt(norm);
        for (int i = 0; i < sums.length && norm > 0; i++) sums[i] /= norm;
        return sums;
    }

    public String croppedBitmap2Feature(Bitmap face) {
        return FeatureConverter.formatFeature(croppedBitmap2Embedding(face));
    }

    /** Throws NumberFormatException for a string that is not a feature. */
    public float[] faceFeature2Array(String feature) {
        float[] embedding = FeatureConverter.parseFeature(feature);
        if (embedding == null || embedding.length != COLUMNS * ROWS) {
            throw new NumberFormatException("Not a face feature: " + feature);
        }
        return embedding;
    }

    public float evaluateSimilarityByEmbedding(float[] a, float[] b) {
        float dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        if (normA == 0 || normB == 0) return 0f;
        return Math.max(0f, Math.min(1f, dot / (float) Math.sqrt(normA * normB)));
    }

    public float evaluateFaceSimiByBitmap(Bitmap b1, Bitmap b2) {
        return evaluateSimilarityByEmbedding(croppedBitmap2Embedding(b1), croppedBitmap2Embedding(b2));
    }

    /** The model holds no native memory here, so there is nothing to free. */
    public void release() {
    }
}
