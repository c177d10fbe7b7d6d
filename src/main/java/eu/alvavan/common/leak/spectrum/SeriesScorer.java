package eu.alvavan.common.leak.spectrum;

import eu.alvavan.common.spectrum.ArrayMath;
import eu.alvavan.common.spectrum.PiecewiseLinear;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.util.FastMath;

/**
 * Scores a level history whose last entry is the current measurement.
 */
public class SeriesScorer {
    /** Diagnostics logging */
    static final Logger log = LoggerFactory.getLogger(SeriesScorer.class);

    /** Score table for the excess level */
    private static double[][] depthTable = { { 8, 0.0 }, { 19, 0.4 }, { 35, 0.7 }, { 45, 0.8 }, { 55, 0.9 }, };

    /** Score table for the level ratio of earlier peaks */
    private static final double[][] ratioTable = { { 0.80, 0.0 }, { 1.00, 1.0 } };

    /** Score table for the summed peak scores */
    private static final double[][] widthTable = { { 1, 1 }, { 2, 0.5 }, { 3, 0 } };

    /** Score table for the number of samples near the floor */
    static double[][] peakTable = { { 0, 0 }, { 1, 0.08 }, { 2, 0.25 }, { 3, 0.5 }, { 4, 0.83 }, { 5, 1.0 } };

    /** Partial results */
    private double peakRatio;
    private double seriesScore;
    private int bestCount;
    private double spreadSum;
    private double threshold;

    PiecewiseLinear depthCurve = new PiecewiseLinear(depthTable);
    PiecewiseLinear ratioCurve = new PiecewiseLinear(ratioTable);
    PiecewiseLinear widthCurve = new PiecewiseLinear(widthTable);
    PiecewiseLinear peakCurve = new PiecewiseLinear(peakTable);

    /** Minimum level above which the leak score is determined */
    private double minimum = 0;

    /**
     * Calculate score for given logging data. The minimum must be set in advance.
     * 
     * @param loggingData
     *            Sample levels, last entry is the level of the current measurement
     * @return
     */
    public double score(double[] loggingData) {
        // Prepare the minimum of each sample and all following samples
        double[] floor = new double[loggingData.length];
        // floor[i] holds the minimum of entries i..end. Example: 5,3,7 gives floor 3,3,7.
        double min = 1E100;
        for (int i = loggingData.length - 1; i >= 0; --i) {
            min = Math.min(min, loggingData[i]);
            floor[i] = min;
        }

        // create median filtered logging data
        double filtered[] = ArrayMath.medianFilterWithEdges(loggingData, 3, 0);

        // Score based on magnitude of signal
        seriesScore = scoreSeries(loggingData, filtered);

        // Score based on cross correlation with pseudo-Gaussian
        peakRatio = scoreCross(loggingData, floor, filtered);

        // Determine either series score or cross score, but take minimum score into account.
        double d = seriesScore;
        // The cross score can only raise the result: max(s, 0.3 s + 0.7 p) picks the blend when p
        // exceeds s.
        d = Math.max(d, 0.30000000000000004 * d + 0.7d * peakRatio);
        double result = Math.min(d * 100, 100);
        result = Math.max(result, 0.0);
        return result;
    }

    /**
     * Score based on minimum level and quality of signal peak
     * 
     * @param loggingData
     * @param filtered
     * @return
     */
    private double scoreSeries(double[] loggingData, double[] filtered) {
        if (loggingData == null || loggingData.length == 0)
            return Double.NaN;

        double lastValue = loggingData[loggingData.length - 1];
        // Short histories, under 16 samples, are scored from the excess of the last value only.
        if (loggingData.length < 16) {
            threshold = excess(lastValue);
            return depthCurve.valueAt(threshold);
        }
        final double penultimate = loggingData[loggingData.length - 2];
        // A rise on the last sample is damped when earlier samples also spiked near its level,
        // because earlier spikes lower the width factor.
        if (lastValue > penultimate) {
            spreadSum = 0;

            // Sum up the scores of earlier samples standing out from the median filtered series
            for (int offset = 1; offset < loggingData.length - 1; ++offset) {
                // If this sample exceeds the filtered value by more than 3 dB, add its ratio score
                if (loggingData[offset] - filtered[offset] > 3) {
                    double ratiovalue = loggingData[offset] / lastValue;
                    spreadSum += ratioCurve.valueAt(ratiovalue);
                }
            }
            // Keeps the fraction widthCurve(spreadSum) of the last step. Example: spreadSum 2
            // keeps half of the rise.
            lastValue = (lastValue - penultimate) * widthCurve.valueAt(spreadSum) + penultimate;
        }

        // Determine scoring
        threshold = excess(lastValue);
        return depthCurve.valueAt(threshold);
    }

    /**
     * Score based on cross correlation
     * 
     * @param loggingData
     * @param floor
     * @param filtered
     * @return
     */
    private double scoreCross(double[] loggingData, double[] floor, double[] filtered) {
        // scoreCross depends on threshold set by scoreSeries, so the call order in score() must
        // not change.
        if (loggingData == null || loggingData.length < 3 || threshold <= 0)
            return 0;

        // Scan whole buffer for correlation with pseudo-Gaussian
        double best = 0.0;
        double[] sample = new double[loggingData.length];
        bestCount = 0;
        double leakValue, sum = 0, sum2 = 0;
        // sum2 is reset on each iteration through the loop update; sum keeps accumulating the
        // capped samples.
        for (int i = 0; i < loggingData.length - 1; ++i, sum2 = 0) {
            // Add sample to sum of level values
            sum += sample[i] = Math.min(loggingData[i], filtered[i]);

            // calculate average value
            leakValue = sum / (i + 1);

            double width = 30;
            if (i > 0) {
                for (int j = 0; j <= i; ++j) {
                    double delta = sample[j] - leakValue;
                    sum2 += delta * delta;
                }

                // Compare average value to remaining series
                width = FastMath.sqrt(sum2 / i);
            }

            // Look for end of non-peak area at which point the following samples are compared to a normal distribution
            double meanValue = leakValue + 4.0;
            double sigmaValue = Math.max(width * 3, 3.0);

            // Calculate correlation with normal distribution, need to exceed leak value by 4 dB to be taken into account
            if (floor[i + 1] >= meanValue) {
                NormalDistribution cdf = new NormalDistribution(meanValue, sigmaValue, 1e-6);
                double pcdf = 1.0 - cdf.cumulativeProbability(floor[i + 1]);

                // Get number of samples near the floor
                int count = countAbove(loggingData, sample, floor, i + 1);
                // A higher floor relative to the normal curve raises the score, and the count of
                // samples near the floor weights it; 0.9 caps it below 1.
                double score = (1.0 - pcdf) * peakCurve.valueAt(count) * 0.9;

                if (score > best) {
                    best = score;
                    bestCount = count;
                }
            }
        }
        return best;
    }

    /**
     * Calculate main excess level over the minimum level. The difference to the minimum is scaled by (minimum + 3) / 3 and
     * limited to the last sample value.
     * 
     * @param lastValue
     *            Last sample level
     * @return
     */
    private double excess(double lastValue) {
        if (lastValue > minimum) {
            // Example with minimum 0: the factor is 1, so the excess equals lastValue. With
            // minimum 3, the factor is 2, limited to lastValue.
            return Math.min((minimum + 3.0) / 3.0 * (lastValue - minimum), lastValue);
        }
        return 0.0;
    }

    /**
     * Count backwards the entries that are at most 6 dB above the given level. The loop stops if a filtered value is more
     * than 8 dB above the given level.
     * 
     * @param values
     *            The values to scan
     * @param sample
     *            The filtered values
     * @param threshold
     *            Test values
     * @param beginning
     *            Index of first item for comparison
     * @return
     */
    private int countAbove(double[] values, double[] sample, double[] threshold, int beginning) {
        int result = 0;
        int pos = values.length - 1;
        // Counts from the end down to 'beginning' inclusive, stopping early at the first sample
        // that is far above its floor.
        while (pos >= beginning) {
            // Check if sample value is on expanding Gaussian curve
            if (values[pos] <= threshold[pos] + 6.0) {
                ++result;
            }
            else {
                // Abort when the filtered value is more than 8 dB above the level
                if (sample[pos] > threshold[pos] + 8.0)
                    break;
            }
            --pos;
        }
        return result;
    }

    /**
     * @return the minimum
     */
    public double getMinimum() {
        return minimum;
    }

    /**
     * @param minimum
     *            the minimum to set
     */
    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }
}
