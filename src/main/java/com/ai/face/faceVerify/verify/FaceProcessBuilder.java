/*
 * Holds the settings of a face verification session: the feature to compare against, thresholds,
 * liveness choices and the result callback. Builder starts from defaults and its setters chain;
 * create copies the values into the built object, where all but the liveness step size, compare
 * duration and motion liveness types are fixed.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;

import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;

/**
 * Parameters of one verification session, made with {@link Builder}.
 */
public class FaceProcessBuilder {
    private final Context context;
    private final String license;
    private final float threshold;
    private final float silentLivenessThreshold;
    /**
     * Not final: these fields also have setters on the built object and can change after create.
     */
    private int livenessStepSize;
    private int compareDurationTime;
    private final int motionLivenessTimeOut;
    private int[] motionLivenessTypes;
    private final FaceLivenessType livenessType;
    /**
     * processCallBack and faceFeature have no default and stay null unless set on the Builder.
     */
    private final ProcessCallBack processCallBack;
    private final String faceFeature;
    private final boolean livenessOnly;
    private final int cameraType;
    private final boolean stopVerifyNoFaceRealTime;
    private final MotionLivenessMode livenessDetectionMode;

    /**
     * Copies each Builder field in turn; a field added to Builder must also be copied here to
     * reach the built object.
     */
    private FaceProcessBuilder(Builder builder) {
        context = builder.context;
        license = builder.license;
        threshold = builder.threshold;
        silentLivenessThreshold = builder.silentLivenessThreshold;
        livenessStepSize = builder.livenessStepSize;
        compareDurationTime = builder.compareDurationTime;
        motionLivenessTimeOut = builder.motionLivenessTimeOut;
        // The array reference is shared, not copied, so the built object and its Builder hold the
        // same int array; changing its elements later changes both.
        motionLivenessTypes = builder.motionLivenessTypes;
        livenessType = builder.livenessType;
        processCallBack = builder.processCallBack;
        faceFeature = builder.faceFeature;
        livenessOnly = builder.livenessOnly;
        cameraType = builder.cameraType;
        stopVerifyNoFaceRealTime = builder.stopVerifyNoFaceRealTime;
        livenessDetectionMode = builder.livenessDetectionMode;
    }

    public Context getContext() {
        return context;
    }

    public String getLicense() {
        return license;
    }

    public float getThreshold() {
        return threshold;
    }

    public float getSilentLivenessThreshold() {
        return silentLivenessThreshold;
    }

    public int getLivenessStepSize() {
        return livenessStepSize;
    }

    public void setLivenessStepSize(int livenessStepSize) {
        this.livenessStepSize = livenessStepSize;
    }

    public int getCompareDurationTime() {
        return compareDurationTime;
    }

    public void setCompareDurationTime(int compareDurationTime) {
        this.compareDurationTime = compareDurationTime;
    }

    /** In seconds. */
    public int getMotionLivenessTimeOut() {
        return motionLivenessTimeOut;
    }

    public int[] getMotionLivenessTypes() {
        return motionLivenessTypes;
    }

    public void setMotionLivenessTypes(int[] motionLivenessTypes) {
        this.motionLivenessTypes = motionLivenessTypes;
    }

    public FaceLivenessType getLivenessType() {
        return livenessType;
    }

    public ProcessCallBack getProcessCallBack() {
        return processCallBack;
    }

    public String getFaceFeature() {
        return faceFeature;
    }

    public boolean isLivenessOnly() {
        return livenessOnly;
    }

    public int getCameraType() {
        return cameraType;
    }

    public boolean isStopVerifyNoFaceRealTime() {
        return stopVerifyNoFaceRealTime;
    }

    public MotionLivenessMode getLivenessDetectionMode() {
        return livenessDetectionMode;
    }

    public static class Builder {
        private final Context context;
        private String license = "";
        /**
         * Threshold and silent liveness threshold both default to 0.85 when not set.
         */
        private float threshold = 0.85f;
        private float silentLivenessThreshold = 0.85f;
        /**
         * Step size 1 and compare duration 5000 are the defaults when not set.
         */
        private int livenessStepSize = 1;
        private int compareDurationTime = 5000;
        /**
         * Ten seconds by default, matching the seconds parameter of its setter.
         */
        private int motionLivenessTimeOut = 10;
        /**
         * Each Builder gets its own default array, but every FaceProcessBuilder created from one
         * Builder shares it.
         */
        private int[] motionLivenessTypes = {1, 2, 3, 4, 5};
        /**
         * Liveness defaults to NONE and the motion mode to ACCURACY.
         */
        private FaceLivenessType livenessType = FaceLivenessType.NONE;
        private ProcessCallBack processCallBack;
        private String faceFeature;
        private boolean livenessOnly = false;
        private int cameraType = 0;
        /**
         * stopVerifyNoFaceRealTime and livenessOnly default to false, cameraType to 0.
         */
        private boolean stopVerifyNoFaceRealTime = false;
        private MotionLivenessMode livenessDetectionMode = MotionLivenessMode.ACCURACY;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLicense(String license) {
            this.license = license;
            return this;
        }

        /**
         * No range check: any float is stored.
         */
        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setSilentLivenessThreshold(float silentLivenessThreshold) {
            this.silentLivenessThreshold = silentLivenessThreshold;
            return this;
        }

        public Builder setLivenessStepSize(int livenessStepSize) {
            this.livenessStepSize = livenessStepSize;
            return this;
        }

        public Builder setCompareDurationTime(int compareDurationTime) {
            this.compareDurationTime = compareDurationTime;
            return this;
        }

        public Builder setMotionLivenessTimeOut(int seconds) {
            this.motionLivenessTimeOut = seconds;
            return this;
        }

        /**
         * Varargs: a call with no arguments stores an empty array, and passing an existing int[]
         * stores that array itself.
         */
        public Builder setMotionLivenessTypes(int... motionLivenessTypes) {
            this.motionLivenessTypes = motionLivenessTypes;
            return this;
        }

        public Builder setLivenessType(FaceLivenessType livenessType) {
            this.livenessType = livenessType;
            return this;
        }

        public Builder setProcessCallBack(ProcessCallBack processCallBack) {
            this.processCallBack = processCallBack;
            return this;
        }

        /**
         * The feature string is stored as given; nothing here parses or checks it.
         */
        public Builder setFaceFeature(String faceFeature) {
            this.faceFeature = faceFeature;
            return this;
        }

        public Builder setLivenessOnly(boolean livenessOnly) {
            this.livenessOnly = livenessOnly;
            return this;
        }

        public Builder setCameraType(int cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public Builder setStopVerifyNoFaceRealTime(boolean stopVerifyNoFaceRealTime) {
            this.stopVerifyNoFaceRealTime = stopVerifyNoFaceRealTime;
            return this;
        }

        public Builder setLivenessDetectionMode(MotionLivenessMode livenessDetectionMode) {
            this.livenessDetectionMode = livenessDetectionMode;
            return this;
        }

        /**
         * Can be called repeatedly; each call snapshots the Builder's current scalar values into a
         * new object.
         */
        public FaceProcessBuilder create() {
            return new FaceProcessBuilder(this);
        }
    }
}
