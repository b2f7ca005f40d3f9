package app.face.gate;

/**
 * Immutable yaw, pitch and roll with a sample count.
 */
public final class PoseSample {
  public final double yaw, pitch, roll;
  public final int sampleCount;

  public PoseSample(double yaw, double pitch, double roll, int sampleCount, float score) {
    this.yaw = yaw;
    this.pitch = pitch;
    this.roll = roll;
    this.sampleCount = sampleCount;
  }
}
