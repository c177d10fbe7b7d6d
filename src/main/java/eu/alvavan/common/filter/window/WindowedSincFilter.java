/*
 * Designs a linear-phase band-pass FIR filter by multiplying the ideal band-pass impulse response,
 * a difference of two sinc terms, by a window's coefficients. designFilter picks Kaiser or Hann
 * coefficients for the tap count and hands them to applyWindow. applyWindow checks for an odd
 * length and a correctly ordered band, then fills the taps symmetrically about the centre. The
 * constructor only stores its arguments.
 */
package eu.alvavan.common.filter.window;

import static java.lang.Math.PI;
import static java.lang.Math.sin;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windowed-sinc band-pass filter design.
 */
public final class WindowedSincFilter {

  private static Logger log = LoggerFactory.getLogger(WindowedSincFilter.class);

  private WindowType windowType;
  private double lowFreq;
  private double highFreq;
  private double sampleRate;
  private int taps;

  public WindowedSincFilter(double lowFreq, double highFreq, int taps,
                            WindowType windowType, double sampleRate) {
    this.lowFreq = lowFreq;
    this.highFreq = highFreq;
    this.sampleRate = sampleRate;
    this.taps = taps;
    this.windowType = windowType;
  }

  public static double[] applyWindow(double[] windowCoeff, double fMin,
                              double fMax, double sampleRate) {
    if (windowCoeff.length % 2 != 1) {
      throw new IllegalArgumentException("windowCoeff length must be odd. Actual length: " +
          windowCoeff.length);
    }
    if (fMin >= fMax) {
      throw new IllegalArgumentException("fMin=" + fMin + "', fMax=" + fMax);
    }
    if (fMax > sampleRate / 2) {
      log.warn("filter above Nyqvist frequency - may not work properly");
    }

    double[] filter = new double[windowCoeff.length];
    // Index of the centre tap; 5 taps give m = 2, and the loop then fills outward to indices 0 and
    // 4.
    int m = windowCoeff.length/2;

    // Band edges as angular frequencies in radians per sample; 100 Hz at a 1000 Hz sample rate
    // gives 0.2π.
    double fLower = 2 * PI * fMin / sampleRate;
    double fUpper = 2 * PI * fMax / sampleRate;
    // At n = 0 the sinc difference reduces to its limit, (fUpper - fLower)/π.
    filter[m] = (float) ((fUpper-fLower) * windowCoeff[m] / PI);

    for (int n = 1; n <= m; n++) {
      // Both mirrored taps use windowCoeff[m - n], which relies on the window being symmetric
      // about its centre.
      double fun = (sin(fUpper*n) - sin(fLower*n)) * windowCoeff[m - n] / PI / n;
      filter[m + n] = fun;
      filter[m - n] = fun;
    }

    return filter;
    }

  public static double[] designFilter(double fMin, double fMax, int windowSize,
                                    WindowType type, double sampleFrequency) {
    double[] windowCoeffs;
    switch (type) {
      case KAISER:
        windowCoeffs = new KaiserWindow().coefficients(windowSize);
        break;
      case HANNING:
        // applyWindow needs a window symmetric about its centre: the periodic window one shorter,
        // closed by the zero it would repeat, is the symmetric one.
        windowCoeffs = Arrays.copyOf(new HanningWindow().coefficients(windowSize - 1), windowSize);
        break;
      // HAMMING and any other type reach this branch and throw.
      default:
        throw new IllegalArgumentException();
    }
    return applyWindow(windowCoeffs, fMin, fMax, sampleFrequency);
  }}
