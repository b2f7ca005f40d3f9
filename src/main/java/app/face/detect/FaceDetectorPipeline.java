package app.face.detect;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.mlkit.vision.face.DrawnFaceDetector;
import com.google.mlkit.vision.face.Face;

import java.util.List;

/**
 * Runs face detection on a frame and hands the result to a listener on the caller's thread.
 */
public final class FaceDetectorPipeline {
    private boolean released = false;

    private FaceDetectorPipeline() {
    }

    /**
     * Each call makes a new pipeline. The face count and quality arguments are accepted for the
     * callers' sake and not used: the detector here measures every face it finds.
     */
    public static FaceDetectorPipeline getInstance(int maxFaces, float minFaceQuality) {
        return new FaceDetectorPipeline();
    }

    /**
     * @param allFaces true delivers every face, left to right, then onFrameDone; false only the
     *                 largest face
     */
    public void detect(boolean allFaces, Bitmap frame, FaceDetectorListener listener) {
        List<Face> faces;
        try {
            if (released) throw new IllegalStateException("face detector released");
            faces = DrawnFaceDetector.detect(frame);
        } catch (Exception e) {
            listener.onError(String.valueOf(e.getMessage()));
            return;
        }
        if (faces.isEmpty()) {
            listener.onFaceDetected(null, frame);
            listener.onFaceFrame(null, null);
        } else if (allFaces) {
            for (Face face : faces) deliver(face, frame, listener);
        } else {
            Face largest = faces.get(0);
            for (Face face : faces) {
                if (area(face.getBoundingBox()) > area(largest.getBoundingBox())) largest = face;
            }
            deliver(largest, frame, listener);
        }
        if (allFaces) listener.onFrameDone(frame);
    }

    private static void deliver(Face face, Bitmap frame, FaceDetectorListener listener) {
        listener.onFaceDetected(face, frame);
        Rect box = face.getBoundingBox();
        int left = Math.max(0, box.left);
        int top = Math.max(0, box.top);
        int right = Math.min(frame.getWidth(), box.right);
        int bottom = Math.min(frame.getHeight(), box.bottom);
        listener.onFaceFrame(face, Bitmap.createBitmap(frame, left, top, right - left, bottom - top));
    }

    private static int area(Rect box) {
        return box.width() * box.height();
    }

    /** The detector keeps no state between frames, so there is nothing to clear. */
    public void reset() {
    }

    /** After release every detect call reports an error instead of faces. */
    public void release() {
        released = true;
    }
}
