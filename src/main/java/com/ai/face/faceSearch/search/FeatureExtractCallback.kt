/*
 * Bridges one detection to an Image2FaceFeature.Callback: the face crop goes through the feature
 * model, and each onFaceFrame call ends in one onSuccess or one onFailed.
 */
package com.ai.face.faceSearch.search

import android.graphics.Bitmap
import app.face.detect.FaceDetectorListener
import com.google.mlkit.vision.face.Face

/**
 * Turns the detected face of an image into its feature for [Image2FaceFeature].
 */
class FeatureExtractCallback(
    private val callBack: Image2FaceFeature.Callback,
    private val image2FaceFeature: Image2FaceFeature,
    private val faceID: String
) : FaceDetectorListener {
    /**
     * Nothing to do here; the crop the feature needs only arrives in onFaceFrame.
     */
    override fun onFaceDetected(face: Face?, frame: Bitmap?) {
    }

    override fun onFaceFrame(face: Face?, faceBitmap: Bitmap?) {
        if (face == null || faceBitmap == null) {
            callBack.onFailed("No face found in the image")
            return
        }
        val feature = image2FaceFeature.mobileFaceNet.croppedBitmap2Feature(faceBitmap)
        // A null or empty feature string counts as failure.
        if (feature.isNullOrEmpty()) {
            callBack.onFailed("Feature extraction failed")
        } else {
            callBack.onSuccess(faceBitmap, faceID, feature)
        }
    }

    override fun onError(message: String) {
        callBack.onFailed(message)
    }
}
