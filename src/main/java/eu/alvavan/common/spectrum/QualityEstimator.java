package eu.alvavan.common.spectrum;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.math3.util.FastMath;

import eu.alvavan.common.curve.DataCurve;

/**
 * estimates the quality of a signal from the skewness of its local maxima, weighted around the largest peak.
 */
public class QualityEstimator {

    private static final Logger LOG = LoggerFactory.getLogger(QualityEstimator.class);
    /**
     * quality variable
     */
    protected double quality;

    /**
     * compute the signal quality with a default pulse spacing of 900.
     *
     * @param data the spectrum of the received signal
     * @return the quality value, which is NaN, if no signal maxima were found.
     */
    public double computeQuality(final DataCurve data) {
        return computeQualityAt(data, 900.0);
    }

    /**
     * Compute the quality at the location of the maximum peak found in the specified dataSource using the given pulse spacing.
     *
     * @param data     the spectrum of the received signal
     * @param deltaMhz the spacing of the expected pulses
     * @return the quality value, which is NaN, if the spacing is 0 or NaN or no signal maxima were found.
     */
    public double computeQualityAt(final DataCurve data, final double deltaMhz) {
        quality = computeRawQuality(data, deltaMhz);

        return quality;
    }

    private double computeRawQuality(final DataCurve data, final double deltaMhz) {
        if (0 == deltaMhz || Double.isNaN(deltaMhz)) {
            return Double.NaN;
        }

        final DataCurve magnitudes = data.abs();
        final int[] positions = new int[magnitudes.getLength()];
        final double[] locMaxima = ArrayMath.findPeaks(magnitudes.getValues(), positions);

        if (locMaxima == null || locMaxima.length == 0) {
            LOG.warn("no loc maxima");
            return Double.NaN;
        }

        // The index of the largest local maximum is mapped back to its position in the data.
        final int largest = positions[ArrayMath.indexOfMax(locMaxima)];
        // weights are 0 close to the largest peak and rise linearly to 1 further away
        final double leftValidRangeThickness = (double) 40 / deltaMhz / data.getDelta();
        final double leftNoRangeThickness = (double) 10 / deltaMhz / data.getDelta();
        final double rightNoRangeThickness = (double) (0 + 10) / deltaMhz / data.getDelta();
        final double rightValidRangeThickness = (double) (0 + 40) / deltaMhz / data.getDelta();

        final PiecewiseLinear interp = new PiecewiseLinear(new double[][]{
                new double[]{
                        largest - leftValidRangeThickness,
                        1.0
                },
                new double[]{
                        largest - leftNoRangeThickness,
                        0.0
                },
                new double[]{
                        largest + rightNoRangeThickness,
                        0.0
                },
                new double[]{
                        largest + rightValidRangeThickness,
                        1.0
                }
        });

        final double[] peakValues = locMaxima;

        final double[] weights = new double[peakValues.length];

        double weightSum = 0;
        double weightedPeakSum = 0;

        for (int i = 0; i < peakValues.length; i++) {
            final double weight = interp.valueAt(positions[i]);
            weightedPeakSum += peakValues[i] * weight;
            weightSum += weight;
            weights[i] = weight;
        }

        // An empty weight window or a non-positive weighted sum gives quality 0, not NaN.
        if (weightSum <= 0 || weightedPeakSum <= 0) {
            return 0.0;
        }

        final double mean = weightedPeakSum / weightSum;
        double centered = 0.0;
        double cubed = 0.0;

        // The range of 1000 values around the center of the data over which the third moment is summed.
        final int leftBorder = (data.getLength() - 1000) / 2;
        final int rightBorder = (data.getLength() + 1000) / 2;
        int used = 0;
        int shift = 0;

        // Shift the range when the weighted region around the largest peak reaches past one of its borders.
        if (largest - leftValidRangeThickness < leftBorder) {
            // The window is shifted so that it covers the weighted region, but it never moves
            // below index 0.
            shift = Math.max((int) (largest - leftValidRangeThickness) - leftBorder, -leftBorder);
        } else if (largest + rightValidRangeThickness > rightBorder) {
            shift = Math.min((int) (largest + rightValidRangeThickness) - rightBorder, data.getLength() - rightBorder);
        }

        for (int i = 0; i < peakValues.length; i++) {
            final double value = peakValues[i] - mean;
            final double square = value * value;
            centered += weights[i] * square;

            // Unlike the variance, the third-moment sum is unweighted and only includes peaks
            // inside the shifted window.
            if (positions[i] >= (leftBorder + shift) && positions[i] <= (rightBorder + shift)) {
                cubed += square * value;
                used++;
            }
        }

        // Guards against dividing zero by zero in the normalisation below; a zero spread with a
        // nonzero third moment gives an infinite quality.
        if (used <= 0 || weightSum <= 0 || (centered <= 0 && cubed == 0)) {
            return 0.0;
        }

        centered /= weightSum;

        // mean cubed deviation divided by the cube of the weighted standard deviation
        return cubed / used / (FastMath.sqrt(centered) * centered);
    }


    /**
     * Write the quality value to a formatted string.
     *
     * @return the value of this spectrum's quality indication
     */
    @Override
    public String toString() {
        final DecimalFormat fmt = new DecimalFormat("0.0000");
        return "Qual=" + fmt.format(quality);
    }

}
