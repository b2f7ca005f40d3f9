package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

/**
 * Verification results and tips. Override only what the screen needs.
 */
public abstract class ProcessCallBack {

    public void onProcessTips(int tips) {
    }

    public void onColorFlash(int color) {
    }

    public void onTimeCountDown(float progress) {
    }

    public void onVerifyMatched(boolean isMatched, float similarity, float silentLivenessScore, Bitmap bitmap) {
    }

    public void onLivenessDetected(float livenessScore, Bitmap bitmap) {
    }
}
