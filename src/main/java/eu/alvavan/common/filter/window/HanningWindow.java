/*
 * Builds a periodic Hann window: coefficient i is 0.5 - 0.5·cos(2πi/length), starting at zero and
 * peaking at i = length/2.
 */
package eu.alvavan.common.filter.window;

import org.apache.commons.math3.util.FastMath;

/**
 * Hann window coefficients.
 */
public final class HanningWindow {

  public double[] coefficients(int length) {
    double wc = 2 * Math.PI / length;
    double[] values = new double[length];
    for (int i = 0; i < length; i++) {
      values[i] = 0.5 - 0.5 * FastMath.cos(i * wc);
    }
    return values;
  }
}
