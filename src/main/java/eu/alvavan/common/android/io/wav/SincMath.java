package eu.alvavan.common.android.io.wav;

/**
 * Kaiser-windowed sinc filter helpers used by the resampler.
 */
public class SincMath {

    /**
     * 0th order modified Bessel function of the first kind.
     */
    private static double besselI0(double x) {
        // Sums the power series of I0, each term being the previous one times (x/2i)², and stops
        // once a term falls below 1e-21 of the sum. I0(0) is 1.
        double d = 1, ds = 1, i = 1;
        do {
            d *= (x/(2*i)) * (x/(2*i));
            ds += d;
            i += 1;
        } while (d >= 1e-21*ds);
        return ds;
    }

    /**
     * Fills the coefficient array <code>h[]</code> with a Kaiser-windowed sinc function:
     * <blockquote><pre>
     * h[i] = kaiser(i) * sin(2 * cutoffFreq * arg) / arg,  arg = PI * i / oversamplingFactor
     * </pre></blockquote> The first element, <code>h[0]</code>, is filled with the value
     * <code>2 * cutoffFreq</code> instead of division by zero. The Kaiser window coefficient is
     * calculated as follows: <blockquote><pre>
     * kaiser(i) = I0(beta * sqrt(1 - (i / (windowLength - 1))<sup>2</sup>)) / I0(beta)
     * </pre></blockquote> where <code>beta</code> is a parameter specifying the shape of the window.
     */
    public static void fillSincKernel(double[] h, int windowLength, double cutoffFreq, double beta,
            int oversamplingFactor) {
        // This is the limit of sin(2·cutoffFreq·arg)/arg as arg goes to 0.
        h[0] = 2 * cutoffFreq;
        double x;
        int i;
        // Index i lies i / oversamplingFactor input samples from the centre, so with 4096 h[4096]
        // is one sample away.
        for (i = 1; i < windowLength; ++i) {
            double arg = (Math.PI * i) / oversamplingFactor;
            h[i] = Math.sin(arg * 2 * cutoffFreq) / arg;
        }
        double iBeta = 1 / besselI0(beta);
        // Scales i so that x reaches 1 at the last coefficient, where the window is smallest. h[0]
        // is not windowed; the window there would be 1.
        double e = 1.0/(windowLength-1);
        for (i = 1; i < windowLength; ++i) {
            x = i * e;
            // Clamping keeps rounding from handing sqrt a negative value, which would give NaN.
            h[i] *= besselI0(beta * Math.sqrt(1 - x*x < 0 ? 0 : 1 - x*x)) * iBeta;
        }
    }

    /**
     * Do not call this method - all parameters are for internal use only!
     * It calculates one side of a sinc-interpolated point of <code>a[]</code> at the index
     * <code>index + fraction</code>, stepping through the coefficients in steps of 4096.
     * @param coeffs coefficients of the interpolation filter
     * @param coeffDiffs difference between coeffs[i] and coeffs[i+1] (coeffDiffs[coeffs.length-1] = -coeffs[coeffs.length-1])
     * @param halfNumCoeffs the length of the coeffs array
     * @param interpolate if true, then do linear interpolation between filter coefficients (see description of <code>coeffDiffs</code>)
     * @param a input sample array to convolve
     * @param index first sample of the array <code>a[]</code> involved in the interpolation
     * @param fraction fractional part of the interpolated position
     * @param sign if -1 calculate the left side of the interpolation (decreasing array indexes), if 1 then right side of it.
     *        if the latter, the caller must have made sure, that the fractional step index does not exceed the array boundary
     * @return convolution of the left or right (according to <code>sign</code>) side of the interpolation window at the <code>fraction</code>.
     */
    public static float convolve(float[] coeffs, float[] coeffDiffs, int halfNumCoeffs, boolean interpolate,
            float[] a, int index, double fraction, int sign) {
        // Coefficients are spaced 4096 per input sample, so each step of ind moves one input
        // sample. With 35 taps halfNumCoeffs is 69632, and fraction 0.25 starts at 1024, giving 17
        // products per side. a[] must hold every sample the loop reaches; the resampler's margin
        // provides that.
        int fractStepIncrem = 4096;
        double indexF = fractStepIncrem * fraction;
        int ind = (int) indexF;
        // The step is a whole 4096, so this weight is the same for every tap.
        double interpl = interpolate ? indexF - Math.floor(indexF) : 0;
        // The right side stops one coefficient earlier, and at fraction 0 it skips coeffs[0] so
        // the centre tap is not counted on both sides.
        if (sign == 1) {
            --halfNumCoeffs;
            if (indexF == 0)
                ind += fractStepIncrem;
        }
        float result = 0;
        if (interpolate) {
            while (ind < halfNumCoeffs) {
                result += ((float) (coeffs[ind] + coeffDiffs[ind] * interpl)) * a[index];
                ind += fractStepIncrem;
                index += sign;
            }

        } else {
            while (ind < halfNumCoeffs) {
                result += coeffs[ind] * a[index];
                ind += fractStepIncrem;
                index += sign;
            }
        }
        return result;
    }

    /**
     * Do not call this method - all parameters are for internal use only!
     *
     * It calculates one side of a lowpass-windowed-sinc-interpolated value at the point <code>index + fraction</code>
     * in the array <code>a[]</code>, stepping through the coefficients in steps of <code>fullStepDelta</code>.
     * Note that the difference between this method and
     * {@link #convolve(float[], float[], int, boolean, float[], int, double, int) convolve}
     * is only the step width, which is reduced for low-pass filtering.
     *
     * @param coeffs coefficients of the interpolation filter
     * @param coeffDiffs difference between coeffs[i] and coeffs[i+1] (coeffDiffs[coeffs.length-1] = -coeffs[coeffs.length-1])
     * @param halfNumCoeffs the length of the coeffs array
     * @param interpolate if true, then do linear interpolation between filter coefficients (see description of <code>coeffDiffs</code>)
     * @param a input sample array to convolve
     * @param index first sample of the array <code>a[]</code> involved in the interpolation
     * @param fraction fractional part of the interpolated position
     * @param sign if -1 calculate the left side of the interpolation (decreasing array indexes), if 1 then right side of it.
     *        if the latter, the caller must have made sure, that the fractional step index does not exceed the array boundary
     * @param fullStepDelta step width in the coefficient array per input sample
     * @return convolution of the left or right (according to <code>sign</code>) side of the interpolation window at the <code>fraction</code>.
     */
    public static float convolveFractional(float[] coeffs, float[] coeffDiffs, int halfNumCoeffs,
            boolean interpolate, float[] a, int index, double fraction, int sign, double fullStepDelta) {
        // A step below 4096 stretches the kernel over more input samples and lowers its cutoff,
        // e.g. fullStepDelta 2048 halves the cutoff and doubles the taps per side.
        double indexF = fullStepDelta * fraction;
        int ind = (int) indexF;
        if (sign == 1) {
            --halfNumCoeffs;
            if (fraction == 0) {
                indexF += fullStepDelta;
                ind = (int) indexF;
            }
        }
        float result = 0;
        if (interpolate) {
            while (ind < halfNumCoeffs) {
                // The step is not a whole number here, so the weight is recomputed for every tap.
                float interpl = (float) (indexF - Math.floor(indexF));
                result += (coeffs[ind] + coeffDiffs[ind] * interpl) * a[index];
                indexF += fullStepDelta;
                ind = (int) indexF;
                index += sign;
            }
        } else {
            while (ind < halfNumCoeffs) {
                result += coeffs[ind] * a[index];
                indexF += fullStepDelta;
                ind = (int) indexF;
                index += sign;
            }
        }
        return result;
    }
}
