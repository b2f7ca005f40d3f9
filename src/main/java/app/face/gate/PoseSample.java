package app.face.gate;

/**
 * Immutable mean red, green and blue of a colour-flash face crop, with its mean luma.
 */
public final class PoseSample {
  public final double red, green, blue;
  public final int luminance;

  public PoseSample(double red, double green, double blue, int luminance, float score) {
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.luminance = luminance;
  }
}
