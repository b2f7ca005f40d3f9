package com.ai.face.faceVerify.verify.liveness;

/**
 * Liveness checks run before the 1:1 comparison. NONE is the plain comparison.
 */
public enum FaceLivenessType {
    NONE,
    MOTION,
    COLOR_FLASH,
    COLOR_FLASH_MOTION,
    IR,
    IR_MOTION
}
