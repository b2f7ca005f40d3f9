/*
 * Keeps the last twelve non-null floats, evicting the oldest first, and turns their mean into a
 * skip count. average drops one highest and one lowest value once more than two are held, and
 * getSkipCount maps that mean onto bands where larger means give smaller counts.
 */
package app.face.gate;

import java.util.Iterator;
import java.util.LinkedList;

public final class FloatHistory extends LinkedList<Float> {
  public final int maxSize = 12;

  @Override
  public boolean add(Float value) {
    if (value == null) return false;
    boolean result = super.add(value);
    while (size() > maxSize) {
      removeFirst();
    }
    return result;
  }

  public int getSkipCount() {
    float avg = average();
    // Example: a mean of 25 gives 25, while any negative mean, or a mean of 130 or more, gives 5.
    if (avg >= 0 && avg < 20) return 30;
    else if (avg >= 20 && avg < 30) return 25;
    else if (avg >= 30 && avg < 50) return 20;
    else if (avg >= 50 && avg < 100) return 15;
    else if (avg >= 100 && avg < 130) return 10;
    else return 5;
  }

  // Average of the stored values; with more than two values the highest and lowest are dropped
  public float average() {
    if (size() == 0) return 0;
    float sum;
    int count;
    if (size() <= 2) {
      sum = 0f;
      if (isEmpty()) return 0f;
      for (float val : this) sum += val;
      count = size();
    } else {
      sum = 0f;
      float max = -Float.MAX_VALUE;
      float min = Float.MAX_VALUE;
      for (float val : this) {
        sum += val;
        if (val > max) max = val;
        if (val < min) min = val;
      }
      sum = sum - max - min;
      count = size() - 2;
    }
    return sum / count;
  }
}
