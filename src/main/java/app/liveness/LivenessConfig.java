/*
 * Holds a single mutable static motion-liveness mode, shared by all readers and defaulting to
 * ACCURACY.
 */
package app.liveness;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;

public abstract class LivenessConfig {
  public static MotionLivenessMode livenessMode = MotionLivenessMode.ACCURACY;
}
