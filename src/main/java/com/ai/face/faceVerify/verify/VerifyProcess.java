/*
 * Holds the state of one face-verification run: the builder's settings, the stored face feature,
 * liveness progress, similarity scores and the flags that gate frame handling. The constructor
 * copies the settings and calls reset(). reset() clears progress, applies the license policy again
 * and gets the detector pipeline. Depending on the liveness type, it also shuffles the flash
 * colours and starts the light sensor, or picks random motions. processFrame hands each accepted
 * frame to the pipeline with a FaceFrameHandler, and updateMaxSimilarity keeps the best match
 * against the stored feature. isVerified, isPaused and isBusy make processFrame drop frames.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.core.engine.FaceAISDKEngine;
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.ai.face.lib.R;

import app.face.gate.FaceLicenseGate;
import app.face.gate.FloatHistory;
import app.face.gate.LightSensorListener;
import app.face.gate.PoseSample;
import app.liveness.ActionTypeRecord;
import app.facedb.FeatureConverter;

import app.face.detect.FaceDetectorPipeline;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public abstract class VerifyProcess {

    public final Context context;
    public final FaceLivenessType livenessType;
    public FaceAISDKEngine engine;
    public final ProcessCallBack callback;
    public final float[] faceFeature;
    public final FaceProcessBuilder builder;
    public Bitmap bitmap,frameBitmap;
    public int defaultValue = 0x42;

    public LightSensorListener lightSensorListener;
    public FaceDetectorPipeline detectorPipeline;

    
    public boolean isMotionTipSent = false;
    public boolean isProcessing = false;


    public int[] colorFlashColors;

    // ===== 动作活体 =====
    public int motionStep;
    public int livenessStepSize = 2;
    public long flashStartTime = 0;
    /**
     * Slot 0 holds the motion when the step size is 1; otherwise both slots are filled.
     */
    public final int[] chosenMotionTypes = new int[2];

    public final ArrayList<ActionTypeRecord> pendingResults = new ArrayList<>();

    public long lastFaceTime = 0;
    public int noFaceCount = 0;
    public boolean isVerified = false;

    public boolean isPaused = false;
    public long lastTipTime = 0;
    public boolean isBusy = false;

    public final FloatHistory lightSamples = new FloatHistory();

    public boolean motionActive = false;
    public final ArrayList<PoseSample> flashSamples = new ArrayList<>(4);
    public final ArrayList motionResults = new ArrayList<>(4);
    public int motionIndex = 0;
    public float bestScore = -1f;
    public long lastSizeTipTime = 0;
    public float maxSimilarity = 0.0f;
    public float motionTimeoutMs=0f;
    public long lastSimilarityTime = 0L;
    public int brightness;
    public int colorIndex;
    public boolean isFirstFrame = true;
    public long compareStartTime;



    /**
     * True only for the three liveness types that include motion steps.
     */
    public final boolean hasMotion() {
        return livenessType.equals(FaceLivenessType.IR_MOTION)|| livenessType.equals(FaceLivenessType.MOTION) || livenessType.equals(FaceLivenessType.COLOR_FLASH_MOTION);
    }

    public final boolean hasColorFlash() {
        return livenessType.equals(FaceLivenessType.COLOR_FLASH_MOTION) || livenessType.equals(FaceLivenessType.COLOR_FLASH);
    }

    public VerifyProcess(FaceProcessBuilder builder) {
        this.builder = builder;
        this.context = builder.getContext();
        this.livenessType = builder.getLivenessType();
        this.livenessStepSize = builder.getLivenessStepSize();
        this.callback = builder.getProcessCallBack();
        // Parsed once here; every similarity check compares against this array.
        this.faceFeature= FeatureConverter.parseFeature(builder.getFaceFeature());
        try {
            this.engine = FaceAISDKEngine.getInstance(context);
        } catch (Exception e) {
            Log.e("FaceAI", "VerifyProcess init error:" + e.toString());
        }

        // reset() runs last because it reads builder, context, livenessType and callback, all set
        // above.
        reset();
    }

    public final void reset() {
        // The timeout setting is in seconds; for example, 10 becomes 10000 ms.
        motionTimeoutMs=builder.getMotionLivenessTimeOut()*1000f;
        isPaused = false;
        isVerified = false;
        motionActive = true;

        lightSamples.clear();
        flashSamples.clear();
        motionResults.clear();
        motionIndex = 0;
        bestScore = -1f;
        colorIndex = 0;
        isFirstFrame = true;
        compareStartTime = 0;
        maxSimilarity = 0.0f;
        lastSimilarityTime = 0L;

        // White is sent to the flash callback so every attempt starts from white.
        callback.onColorFlash(Color.WHITE);

        flashStartTime = 0;
        motionStep = 0;
        lastTipTime = 0;
        lastFaceTime = 0;
        noFaceCount = 0;
        isBusy = false;
        isProcessing = false;
        // The policy is enforced again on every reset, so also on every retry.
        FaceLicenseGate.getInstance(context,false).enforcePolicy(context,builder);
        detectorPipeline = FaceDetectorPipeline.getInstance(2, 0.1f);

        // Only the colour-flash types start the light sensor, whose readings collect in
        // lightSamples. Plain motion types only pick their motions. A retry stops the previous one.
        if (lightSensorListener != null) {
            lightSensorListener.stop();
        }
        switch (livenessType) {
            case COLOR_FLASH:
                colorFlashColors = shuffleColors();
                lightSensorListener = new LightSensorListener(context, value -> {
                    lightSamples.add(value);
                });
                lightSensorListener.start();
                break;
            case COLOR_FLASH_MOTION:
                pickMotionTypes();
                colorFlashColors = shuffleColors();
                lightSensorListener = new LightSensorListener(context, value -> {
                    lightSamples.add(value);
                });
                lightSensorListener.start();
                break;
            case MOTION:
            case IR_MOTION:
                pickMotionTypes();
                break;
        }
    }

    /**
     * White always comes first, then red, green and blue in random order, for example {WHITE,
     * BLUE, RED, GREEN}; the array always has four entries.
     */
    public static int[] shuffleColors() {
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.RED);
        colors.add(Color.GREEN);
        colors.add(Color.BLUE);
        Collections.shuffle(colors);

        int[] result = new int[4];
        result[0] = Color.WHITE;
        for (int i = 0; i < colors.size(); i++) {
            result[i + 1] = colors.get(i);
        }
        return result;
    }

    public final void pickMotionTypes() {
        int[] configuredTypes = builder.getMotionLivenessTypes();
        // Motions are drawn with SecureRandom instead of a seeded generator.
        Random random = new SecureRandom();

        if (livenessStepSize == 1) {
            int index0 = random.nextInt(configuredTypes.length);
            chosenMotionTypes[0] = configuredTypes[index0];
        } else {
            int index0 = random.nextInt(configuredTypes.length);
            int index1 = random.nextInt(configuredTypes.length);

            // When both draws hit the same index, the second moves to the next entry and wraps at
            // the end: with five types and both draws at 4, index1 becomes 0.
            if (index0 == index1) {
                index1 = (index1 + 1) % configuredTypes.length;
            }

            chosenMotionTypes[0] = configuredTypes[index0];
            chosenMotionTypes[1] = configuredTypes[index1];
        }
    }

    public final void processFrame(Bitmap irBitmap, Bitmap rgbBitmap) {
        // isBusy is set before the pipeline call and is not cleared in this method; reset() clears
        // it.
        if (isVerified || isPaused || isBusy) return;

        isBusy = true;

        if (rgbBitmap == null) {
            // The toast is posted to the main looper, so it shows even when frames arrive on
            // another thread.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, R.string.input_camera_data_error, Toast.LENGTH_SHORT).show()
            );
            return;
        }

        // Detection runs only while noFaceCount is at most 1.
        if (noFaceCount <= 1) {
            // FaceFrameHandler receives this process and both bitmaps and handles the detection
            // result.
            detectorPipeline.detect(false, rgbBitmap, new FaceFrameHandler(this,rgbBitmap, irBitmap));
        }
    }

    public final void updateMaxSimilarity(Bitmap faceImage) {
        // Runs at most once every 250 ms. It is skipped in liveness-only mode and once the best
        // score reaches 0.952. maxSimilarity only grows until reset() clears it.
        if (!builder.isLivenessOnly()&&maxSimilarity<0.952&& System.currentTimeMillis() - lastSimilarityTime > 250) {
            lastSimilarityTime = System.currentTimeMillis();
           // The embedding of the cropped face is compared with the stored feature. For example,
           // scores of 0.81 and then 0.78 leave maxSimilarity at 0.81.
           float[] embedding=engine.croppedBitmap2Embedding(faceImage);
            float similarity = engine.evaluateSimilarityByEmbedding(faceFeature, embedding);
            if (similarity>maxSimilarity){
                maxSimilarity=similarity;
            }
            Log.e("maxSimilarity", "maxSimilarity "+ maxSimilarity);

        }
    }


}
