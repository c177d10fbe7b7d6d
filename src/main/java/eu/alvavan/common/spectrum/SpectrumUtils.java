package eu.alvavan.common.spectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.apache.commons.math3.util.ArithmeticUtils;

import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.ComplexCurve;
import eu.alvavan.common.curve.Curve;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.curve.Extremum;
import eu.alvavan.common.curve.ExtremumComparator;
import eu.alvavan.common.curve.InterpolatedExtremum;

/**
 * utility library for spectrum analysis and peak finding.
 */
public final class SpectrumUtils {

    private static ExtremumComparator peakOrder = new ExtremumComparator();

    /**
     * compute the size of the frequency bins in fft results.
     *
     * @param sampleTime sample time
     * @param bins       the number of bins in the result (same as the size of the array used for calculating the fft)
     * @param oneSided   selects the one-sided form of the computation
     * @return the size of one frequency bin, or 0 if the sample time is 0 or NaN
     */
    public static double binFactor(final double sampleTime, final int bins, final boolean oneSided) {

        // A zero bin count would divide by zero below, and a negative one would give a negative
        // bin size.
        if (bins < 1) {
            throw new IllegalArgumentException("bins must be >= 1");
        }

        //noinspection CallToStrictMathToolkit
        final double delta = Math.abs(sampleTime);

        // Written as a negated comparison so that NaN, which fails every comparison, also returns
        // 0.
        if (!(delta > 0)) {
            return 0.0;
        }

        // Both branches compute the same value; for example a delta of 0.001 and 1024 bins gives
        // about 0.977 either way.
        if (oneSided) {
            return (1 / delta) / bins;
        }

        return 1 / (delta * bins);
    }

    /**
     * Locate the local peaks in a data curve.
     * The first point counts as a peak if it exceeds its neighbour, the last point if it is not below its neighbour.
     * For one-point-wide maxima, the index of the maximum value is returned.
     * For a plateau, the central index is returned.
     * For local minima all the comparisons are inverted.
     *
     * @param data               the data to find loc maxima in
     * @param maxNumberOfResults the maximum number of peaks to keep when the result is trimmed
     * @param findMaxima         if true, positive peaks are located, locating negative peaks otherwise
     * @param outputOrderedTrim  if true, order results by peak value and trim the result to the maximum length. If false, find all loc maxima in the data.
     * @return a list of peaks
     */
    public static List<Extremum> findPeaks(final DataCurve data, final int maxNumberOfResults, final boolean findMaxima, final boolean outputOrderedTrim) {
        final LinkedList<Extremum> result = new LinkedList<>();
        final double[] points = data.getValues();

        if (points.length < 2) {
            return result;
        }

        final double sign = findMaxima ? +1.0 : -1.0;
        // cand holds the index where the current rise or plateau began, or -1 once the values have
        // fallen and no peak is pending.
        int cand = 0;

        // The first point has only one neighbour, so a strict rise towards it is enough to call it
        // a peak.
        if (points[0] * sign > points[1] * sign) {
            addPeak(data, 0, result, maxNumberOfResults, findMaxima, outputOrderedTrim);
        }

        for (int i = 1; i < points.length - 1; i++) {
            if (points[i] * sign > points[i - 1] * sign) {
                cand = i;
            } else if (points[i] * sign < points[i - 1] * sign) {
                cand = -1;
            }

            // A peak is confirmed only when the next value drops; the midpoint of cand and i picks
            // the centre of a plateau, for example (3 + 5) >> 1 = 4.
            if (cand >= 0 && points[i] * sign > points[i + 1] * sign) {
                addPeak(data, (cand + i) >> 1, result, maxNumberOfResults, findMaxima, outputOrderedTrim);

                cand = -1;
            }
        }

        // A rise or plateau still open at the end counts as a peak that reaches the last point.
        if (points[points.length - 1] * sign > points[points.length - 2] * sign) {
            cand = points.length - 1;
        }

        if (cand >= 0 && points[points.length - 1] * sign >= points[points.length - 2] * sign) {
            addPeak(data, (points.length - 1 + cand) >> 1, result, maxNumberOfResults, findMaxima, outputOrderedTrim);
        }

        return result;
    }

    /**
     * Find the strongest local maxima in a data curve. All peaks are located, ordered by value,
     * and taken as long as their intervals do not overlap the interval of a peak taken before.
     *
     * @param data          the data curve to search in
     * @param maxResults    the maximum number of local maxima to return. The strongest peaks are preferred.
     * @param peakMinWidth  the width passed to the interval computation of each peak
     * @param findMaxima    if true, then look for maxima, look for minima otherwise
     * @return a list of peaks.
     */
    public static List<InterpolatedExtremum> topPeaks(final DataCurve data, final int maxResults, final double peakMinWidth, final boolean findMaxima) {
        // Trimming is disabled here because overlapping peaks may be rejected later, and a trimmed
        // list could then return fewer than maxResults peaks.
        final List<Extremum> rawPeaks = SpectrumUtils.findPeaks(data, maxResults, findMaxima, false);
        final List<InterpolatedExtremum> peaks = new ArrayList<InterpolatedExtremum>(maxResults);

        // Sorting by peakOrder puts the preferred peaks first, so each overlap conflict keeps the
        // peak that was accepted earlier.
        Collections.sort(rawPeaks, SpectrumUtils.peakOrder);

        nextExtremum:
        for(final Extremum peak : rawPeaks) {
            if (peaks.size() == maxResults) {
                return peaks;
            }

            final InterpolatedExtremum interpolatedPeak = new InterpolatedExtremum(peak);

            interpolatedPeak.computeInterval(peakMinWidth);

            // Peaks for which no interval could be computed are skipped and never block other
            // peaks.
            if (interpolatedPeak.getInterval() == null) {
                continue;
            }

            for(final InterpolatedExtremum p : peaks) {
                if(interpolatedPeak.getInterval().overlaps(p.getInterval())) {
                    continue nextExtremum;
                }
            }

            peaks.add(interpolatedPeak);
        }

        return peaks;
    }

    /**
     * add a found peak to the result set. When trimming, the result is sorted and the last entry is dropped
     * if the result has grown beyond the maximum size.
     *
     * @param data               the data containing the peak
     * @param index              the index of the peak
     * @param result             the peak result list to append the found peak to
     * @param maxNumberOfResults the maximum size of the result list
     * @param findMaxima         if true, positive peaks are located, locating negative peaks otherwise
     * @param outputOrderedTrim  if true, order results by peak value and trim the result to maxNumberOfResults entries
     */
    public static void addPeak(final DataCurve data, final int index, final List<Extremum> result, final int maxNumberOfResults,
                               final boolean findMaxima, final boolean outputOrderedTrim) {

        result.add(new Extremum(data, index, findMaxima));

        if (outputOrderedTrim) {
            // The whole list is re-sorted on every insert, so that the entry removed below is
            // always the one that ranks last in peakOrder.
            Collections.sort(result, peakOrder);

            if( result.size() > maxNumberOfResults ) {
                result.remove(result.size() - 1);
            }
        }
    }

    /**
     * complement the specified range using 0 and the specified length as the lower and the upper boundary of the ranges.
     *
     * @param r          a range not necessarily containing 0.
     * @param totalRange the upper bound of the complement's range
     * @return a list of ranges describing the complement to the input range
     */
    public static List<IndexRange> complementRange(final IndexRange r, final int totalRange) {
        final List<IndexRange> ranges = new ArrayList<>(1);

        ranges.add(r);

        return complementRanges(ranges, totalRange);
    }

    /**
     * complement the specified ranges using 0 and the specified length as the lower and the upper boundary of the ranges.
     * The input list is sorted in place.
     *
     * @param ranges     list of ranges not necessarily containing 0 as the lower boundary and the upper bound as the upper boundary.
     * @param totalRange the upper bound of the complement's range
     * @return a list of ranges describing the complement to the input ranges.
     */
    public static List<IndexRange> complementRanges(final List<IndexRange> ranges, final int totalRange) {
        // Callers' lists are reordered here; the sweep below relies on ascending start order.
        Collections.sort(ranges);

        final List<IndexRange> complement = new ArrayList<>(ranges.size() + 2);

        int start = 0;

        for (final IndexRange r : ranges) {
            if (r.getStart() > start) {
                // The gap end is limited to totalRange, so ranges that reach past the total do not
                // produce complement entries beyond it.
                complement.add(new IndexRange(start, Math.min(r.getStart(), totalRange)));
            }

            // Keeping the maximum end seen so far stops nested or overlapping ranges from moving
            // start backwards.
            start = Math.max(start, r.getEnd());
        }

        if (start < totalRange) {
            complement.add(new IndexRange(start, totalRange));
        }

        return complement;
    }

    /**
     * <p>
     * Computes the Discrete Fourier Transform (DFT) of a pair of real data sets
     * with a single complex transform: the first data set is used as the real part
     * and the second one as the imaginary part of the input.
     * </p>
     * <p>
     * Both data sets are copied into zero-padded arrays of twice the transform size
     * and shaped with the window coefficients before the transform is computed.
     * </p>
     *
     * @param transformSize            number of bins in the transform, must be a power of two
     * @param x                        first data set
     * @param y                        second data set
     * @param windowCoefficients       the window parameters for shaping the data before the transform
     * @return the two complex transforms, the first one of X and the second one of Y.
     */
    public static Curve[] transformPair(final int transformSize, final DataCurve x, final DataCurve y, final DataCurve windowCoefficients) {
        if(transformSize < 1 || !ArithmeticUtils.isPowerOfTwo(transformSize)) {
            throw new IllegalArgumentException("bins must be a power of two!");
        }

        if (x == null || y == null) {
            throw new IllegalArgumentException("both value sequences may not be null!");
        }

        if (windowCoefficients == null) {
            throw new IllegalArgumentException("windowCoefficients must not be null!");
        }

        if (windowCoefficients.getLength() != transformSize) {
            throw new IllegalArgumentException("windowCoefficients must have as many elements as there are FFT bins!");
        }

        // Each array is twice the transform size, so the upper half stays zero as padding and the
        // FFT runs over 2 * transformSize points.
        final double[][] data = new double[][] {
            new double[transformSize << 1],
            new double[transformSize << 1]
        };

        x.copyTo(data[0], 0, 0, transformSize);

        y.copyTo(data[1], 0, 0, transformSize);

        windowCoefficients.multiplyInto(data[0], 0, 0, transformSize);
        windowCoefficients.multiplyInto(data[1], 0, 0, transformSize);

        // The data holds x in the real row and y in the imaginary row, so a single complex FFT
        // transforms both sets at once.
        FastFourierTransformer.transformInPlace(data, DftNormalization.STANDARD, TransformType.FORWARD);

        // The bins are counted over the padded length, so their spacing is half that of an
        // unpadded transform.
        final double binSize = binFactor(x.getDelta(), transformSize << 1, false);
        final double[][] spectra = splitSpectra(data, transformSize << 1);

        final Curve[] result = new Curve[2];
        result[0] = new ComplexCurve(spectra[0], spectra[1], 0, binSize);
        result[1] = new ComplexCurve(spectra[2], spectra[3], 0, binSize);
        return result;
    }

    /**
     * Split up the FFT result of two real data sets which were transformed together,
     * the first one stored in the real part and the second one in the imaginary part
     * of a complex data set.
     * <p>
     * Given h = f + jg and its transform H, the transforms of f and g are
     * F = (H(+) + H(-)*) / 2 and
     * G = (H(+) - H(-)*) / (2j).
     * </p>
     *
     * @param transform the transform as an array of real parts and an array of imaginary parts
     * @param bins      the number of bins to extract
     * @return four arrays: real part of F, imaginary part of F, real part of G, imaginary part of G.
     */
    public static double[][] splitSpectra(final double[][] transform, final int bins) {
        if (transform == null || transform.length < 2 || transform[0] == null || transform[1] == null) {
            throw new IllegalArgumentException("combined transform is missing or incomplete!");
        }

        if (transform[0].length != transform[1].length) {
            throw new IllegalArgumentException("combined transform array is not rectangular!");
        }

        final int N = transform[0].length;

        // Negative frequency n is read from index N - n, so bins must not exceed N.
        if (N < bins) {
            throw new IllegalArgumentException("combined transform is not long enough!");
        }

        final double[] Hr = transform[0];
        final double[] Hi = transform[1];

        final double[] Fr = new double[bins];
        final double[] Fi = new double[bins];
        final double[] Gi = new double[bins];
        final double[] Gr = new double[bins];

        // both zero frequency components are real.
        Fr[0] = Hr[0];
        // At frequency 0 the positive and negative bins coincide, so the loop formula does not
        // apply and F and G are taken directly from H.
        Gr[0] = Hi[0];

        // handle all other frequencies
        for (int n = 1; n < bins; n++) {
            // positive frequency index
            final int pn = n;

            // negative frequency index
            final int mn = N - n;

            // RealH(-) + RealH(+)
            final double realHn = Hr[mn] + Hr[pn];

            // ImagH(+) - ImagH(-)
            final double imagHn = Hi[pn] - Hi[mn];

            // ImagH(-) + ImagH(+)
            final double imagH2n = Hi[mn] + Hi[pn];

            // RealH(-) - RealH(+)
            final double realH2n = Hr[mn] - Hr[pn];

            // real part of F
            Fr[n] = realHn / 2.0;

            // imaginary part of F
            Fi[n] = imagHn / 2.0;

            // real part of G
            Gr[n] = imagH2n / 2.0;

            // imaginary part of G
            Gi[n] = realH2n / 2.0;
        }

        return new double[][] {
            Fr, Fi, Gr, Gi
        };
    }

    /**
     * Apply a quadratic weighting to the data to get a power density estimate.
     *
     * @param curve  the frequency spectrum to use as input
     * @param factor the frequency bin factor
     * @param applySignTwice if true, negative input values give negative results. If false, all results are positive.
     * @return a new data curve containing power spectrum density
     */
    public static DataCurve weightSquared(final DataCurve curve, final double factor, final boolean applySignTwice) {
        final double[] y = curve.getValues();
        final double[] Pxx = new double[y.length];
        // The factor is squared together with the value; for example a factor of 2 and a value of
        // -3 give 36, or -36 when the sign is applied.
        final double freqPower = factor * factor;

        for (int i = 0; i < y.length; i++) {
            final double power = freqPower * y[i] * y[i];

            if(applySignTwice && y[i] < 0) {
                // keep the sign of the input value
                Pxx[i] = -power;
            } else {
                Pxx[i] = power;
            }
        }
        return new ArraySeries(Pxx, curve.getOffset(), curve.getDelta());
    }
}
