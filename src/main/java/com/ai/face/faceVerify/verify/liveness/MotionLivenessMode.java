package com.ai.face.faceVerify.verify.liveness;

/**
 * FAST passes motions on lower thresholds; ACCURACY asks for larger or repeated motions.
 */
public enum MotionLivenessMode {
    FAST,
    ACCURACY
}
