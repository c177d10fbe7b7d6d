/*
 * Builds Kaiser window coefficients. Each one is I0 of a shape-scaled square root divided by
 * I0(shape), so the centre tap is 1 and both end taps fall to 1/I0(shape).
 */
package eu.alvavan.common.filter.window;

public final class KaiserWindow {

  private double shape = 6.764;

  public KaiserWindow() {
  }

  /**
   * @param shape aka beta
   */
  public KaiserWindow(double shape) {
    this.shape = shape;
  }

  public double[] coefficients(int length) {
    double[] values = new double[length];
    double denominator = besselI0(shape);
    // Half the span between the end taps; a length of 5 gives 2.
    double lengthDiv = ((double) (length - 1)) / 2.0d;
    for (int i = 0; i < length; i++) {
      double rootValue = shape * Math.sqrt(1.0d - (((lengthDiv-i) * (lengthDiv-i)) / (lengthDiv * lengthDiv)));
      values[i] = besselI0(rootValue) / denominator;
    }
    return values;
  }

  // Zeroth-order modified Bessel function of the first kind, by series expansion
  private static double besselI0(double x) {
    double bessel = 1.0;
    double eps = 1e-6;
    double xo2 = x * 0.5;
    int i = 0;
    double term = 1;
    double squared;
    // Sums (x/2)^(2i)/(i!)^2 and stops once a term drops below 1e-6.
    do {
      i++;
      term *= xo2 / i;
      squared = term * term;
      bessel += squared;
    } while (Math.abs(squared) >= eps);

    return bessel;
  }
}
