package eu.alvavan.common.fingerprint;

import eu.alvavan.common.spectrum.ArrayMath;
import eu.alvavan.common.filter.window.HanningWindow;
import eu.alvavan.common.filter.window.KaiserWindow;
import eu.alvavan.common.filter.window.WindowType;

import java.util.Arrays;

final public class WindowedFft {

  private double kaiserAlpha = 6.764;
  private static final int FFT_SIZE = 256;
  private WindowType windowType;
  private double[] window;

  private WindowedFft(WindowType windowType, double kaiserAlpha) {
    this.windowType = windowType;
    this.kaiserAlpha = kaiserAlpha;
    window = new double[FFT_SIZE];
    // Any window type other than KAISER or HANNING leaves an all-zero window, which makes every
    // spectrum zero.
    if (this.windowType == WindowType.KAISER) {
      window = new KaiserWindow(kaiserAlpha).coefficients(FFT_SIZE);
    } else if (this.windowType == WindowType.HANNING) {
      window = new HanningWindow().coefficients(FFT_SIZE);
    }
  }

  public WindowedFft() {
    this(WindowType.KAISER, 6.764);
  }

  /** 
   * Computes the summed magnitude spectrum of the signal after removing its mean.
   *
   * @param values The signal samples.
   * @return The first half of the summed spectrum.
   */
  public double[] computeSpectrum(double[] values) {
    double dc = ArrayMath.mean(values, 0, values.length);

    double[] re;
    double[] im;
    double[] spectrum = new double[FFT_SIZE];
    re = new double[FFT_SIZE];
    im = new double[FFT_SIZE];

    // Initialize the FFT spectrum to 0
    Arrays.fill(spectrum, 0.0);
    int numSamples = values.length;

    // The length of the sample may not be a multiple of FFT_SIZE;
    // a short non-empty signal still counts as one block
    int nBlocks = numSamples / FFT_SIZE;
    if (nBlocks == 0 && numSamples > 0) {
      nBlocks = 1;
    }

    // Two real blocks are transformed at a time as the real and imaginary parts
    // of one complex FFT and unpacked afterwards
    for (int indexGroup = 0; indexGroup < (nBlocks + 1) / 2; indexGroup++) {
      // Always take 2 times FFT_SIZE points
      for (int i = 0; i < FFT_SIZE; i++) {
        // Indices wrap modulo numSamples, so a short or odd-length signal is padded by repeating
        // itself from the start. An empty signal divides by zero here only if the loop runs, which
        // it does not because nBlocks stays 0.
        re[i] = values[((indexGroup * FFT_SIZE * 2) + i) % numSamples] - dc; // dc
                                                                             // removal
        im[i] = values[((indexGroup * FFT_SIZE * 2) + FFT_SIZE + i) % numSamples] - dc; // dc
                                                                                         // removal
      }
      transformPair(FFT_SIZE, re, im);
      // With an odd block count the last group holds only one real block; its imaginary half is
      // wrapped data and is left out of the sum.
      if (((indexGroup + 1) * 2) <= nBlocks) {
        for (int i = 0; i < FFT_SIZE; i++) {
          spectrum[i] += (re[i] + im[i]);
        }
      } else {
        for (int i = 0; i < FFT_SIZE; i++) {
          spectrum[i] += re[i];
        }
      }
    }
    // Only bins 0 to FFT_SIZE/2-1 are filled by transformPair, so the upper half is dropped.
    spectrum = Arrays.copyOf(spectrum, (FFT_SIZE / 2));

    return spectrum;
  }

  /**
   * Transforms two real blocks with one complex FFT. On return realA holds the magnitude spectrum
   * of the first block and realB that of the second, for bins 0 to n/2-1 only; the upper half of
   * both arrays keeps its input values. n must be a power of two no larger than the window length.
   */
  public void transformPair(int n, double[] realA, double[] realB) {
    double[] real;
    double[] imag;

    int m;
    real = new double[n];
    imag = new double[n];

    // apply the window to both inputs
    for (int i = 0; i < n; i++) {
      real[i] = realA[i] * window[i];
      imag[i] = realB[i] * window[i];
    }
    // 0.693147181 is ln 2, so this is log2(n); for n = 256 it gives 8. Rounding means a
    // non-power-of-two n is silently treated as the nearest power.
    m = (int) Math.round(Math.log(n) / 0.693147181); // log2 of the transform size
    fftInPlace(m, real, imag, true);

    // unpack the two real spectra into the input arrays
    realA[0] = Math.abs(real[0]);
    realB[0] = Math.abs(imag[0]);
    for (int i = 1; i < (n / 2); i++) {
      // Even and odd parts of the combined spectrum separate the two real inputs: A = (Z[k] + conj
      // Z[n-k]) / 2 and B = (Z[k] - conj Z[n-k]) / 2i, so |A| uses a and d, |B| uses b and c.
      double a = (real[i] + real[(n - i)]) * 0.5;
      double b = (real[i] - real[(n - i)]) * 0.5;
      double c = (imag[i] + imag[(n - i)]) * 0.5;
      double d = (imag[i] - imag[(n - i)]) * 0.5;
      realA[i] = Math.sqrt(a * a + d * d);
      realB[i] = Math.sqrt(b * b + c * c);
    }
  }

  /**
   * Radix-2 FFT of size 2^p. The forward transform scales by 1/size during the bit-reversal swap,
   * so each element must be scaled exactly once.
   */
  private void fftInPlace(int p, double[] real, double[] imag, boolean forward) {

    int size = 1 << p;

    // set up multiplier if forward...
    double mult = 1.0;
    if (forward) {
      mult /= size;
    }

    // Do the bit reversal...
    for (int i = 0; i < size; i++) {
      int t = 0;
      int ii = i;
      int jj = size / 2;
      int bit = 1;
      for (int level = 0; level < p; level++) {
        if (ii >= jj) {
          t += bit;
          ii -= jj;
        }
        bit += bit;
        jj /= 2;
      }
      // Swapping only when t >= i visits each pair once; t == i still runs so that element gets
      // scaled too.
      if (t >= i) {
        double tempr = real[t] * mult;
        double tempi = imag[t] * mult;
        real[t] = real[i] * mult;
        imag[t] = imag[i] * mult;
        real[i] = tempr;
        imag[i] = tempi;
      }
    }

    // twiddle step for the full transform size
    double angle = 2.0 * Math.PI / size;
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    if (!forward) {
      sin = -sin;
    }

    // iterate
    int i2 = 1;
    for (int i1 = 1; i1 <= p; i1++) {
      // double the angle until it matches the step of this stage
      double a4 = -sin;
      double a5 = cos;
      if (i1 != p) {
        for (int k = 1; k <= p - i1; k++) {
          double squared = a5 * a5 - a4 * a4;
          a4 *= a5 * 2.0;
          a5 = squared;
        }
      }

      // inner loop
      double a6 = 0.0;
      double a7 = 1.0;
      for (int i = 0; i < i2; i++) {
        for (int i3 = 0; i3 < (size / (i2 + i2)); i3++) {
          int w = i3 * (i2 + i2) + i;
          int x = w + i2;
          double r0 = a7 * real[x] - a6 * imag[x];
          double r1 = a7 * imag[x] + a6 * real[x];
          real[x] = real[w] - r0;
          imag[x] = imag[w] - r1;
          real[w] += r0;
          imag[w] += r1;
        }
        double r0 = a7 * a5 - a6 * a4;
        a6 = a7 * a4 + a6 * a5;
        a7 = r0;
      }
      i2 = i2 + i2;
    }

    // inverse transform: repeat the DC part at the end of the arrays
    if (!forward) {
      // Writes one element past size, so an inverse call needs arrays of length size + 1.
      real[size] = real[0];
      imag[size] = imag[0];
    }
  }

}
