package eu.alvavan.common.leak.spectrum;

import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.curve.InterpolatedExtremum;
import eu.alvavan.common.spectrum.IndexRange;
import eu.alvavan.common.spectrum.PiecewiseLinear;
import eu.alvavan.common.spectrum.SpectrumUtils;

import java.util.List;

import org.apache.commons.math3.util.FastMath;

public class SpectrumScorer {
    /** Score table for spectral peak ratios */
    static double[][] ratioTable = { { 0.2, 0.3 }, { 0.3, 0.5 }, { 0.5, 0.7 }, { 0.8, 0.9 }, { 1.0, 1.0 } };
    /** Score table for peak asymmetry in bins */
    static double[][] levelTable = { { 0, 1.0 }, { 1, 0.9 }, { 3, 0.7 }, { 6, 0.5 } };

    /** Score table for RMS deviation from a Gaussian shape relative to peak level */
    static double[][] slopeTable = { { 0.03, 1.0 }, { 0.06, 0.9 }, { 0.09, 0.7 }, { 0.1, 0.6 }, { 0.2, 0.4 } };

    /** Score table for peak width */
    static double[][] distanceTable = { { 5.0, 1.0 }, { 8.0, 0.9 }, { 12.0, 0.7 } };

    /**
     * Half of sqrt(-ln 0.15); 0.15 is the same fraction used as the peak search threshold below.
     */
    static final double sigmaConstant = FastMath.sqrt(-FastMath.log(0.15)) * 0.5;
    
    PiecewiseLinear ratioCurve = new PiecewiseLinear(ratioTable);
    PiecewiseLinear levelCurve = new PiecewiseLinear(levelTable);
    PiecewiseLinear slopeCurve = new PiecewiseLinear(slopeTable);
    PiecewiseLinear distanceCurve = new PiecewiseLinear(distanceTable);

    /**
     * Calculate score for given spectrum
     */
    public double score(DataCurve spectrum) {
        // A missing or empty spectrum scores as neutral 1.0, which leaves the other factors in
        // charge of the minimum.
        if (spectrum == null)
            return 1.0;
        double[] values = spectrum.getValues();
        if (values == null || values.length == 0)
            return 1.0;

        // Median-filter over 3 bins, with narrower windows at the edges
        DataCurve smoothed = spectrum.medianFilterWithEdges(3, 0);

        // Find the main peaks in the spectrum
        List<InterpolatedExtremum> globalPeaks = SpectrumUtils.topPeaks(smoothed, 2, smoothed.valueAt(smoothed.indexOfMax()) * 0.15, true);
        // With no peak above 15% of the maximum there is nothing to judge, so the score
        // is neutral.
        if (globalPeaks.size() == 0)
            return 1.0;

        double firstPeak = globalPeaks.get(0).getHeight();
        if (firstPeak == 0)
            return 1.0;

        // Calculate penalty for a second peak at a lower bin than the first one
        InterpolatedExtremum leakPeak = globalPeaks.get(0), mainPeak = globalPeaks.get(0);
        double peakRatio = 1.0;
        if (globalPeaks.size() > 1 && globalPeaks.get(1).getIndex() < leakPeak.getIndex()) {
            double heightRatio = globalPeaks.get(1).getHeight() / leakPeak.getHeight();
            peakRatio = ratioCurve.valueAt(heightRatio);
            // A lower-bin peak above a quarter of the first one's height becomes the peak whose
            // shape is examined.
            if (heightRatio > 0.25)
                mainPeak = globalPeaks.get(1);
        }

        // Determine if peak shape is symmetric and compact
        IndexRange gapRange = mainPeak.getInterval();
        // Left extent minus right extent of the peak interval; the sign shows which side is wider.
        // Example: index 10, interval [7,12) gives 3 - 1 = 2.
        int bin = mainPeak.getIndex() - gapRange.getStart() - (gapRange.getEnd() - 1 - mainPeak.getIndex());
        double gapFactor = levelCurve.valueAt(bin);

        // Normalize by the sum of the spectrum
        double sum = spectrum.getSum();
        // Scaling divides by the sum, so a zero sum would produce infinities.
        if (sum == 0)
            return 1.0;
        DataCurve scaled = spectrum.scale(1.0 / sum);

        // Search for highest peak
        int peakBin = -1;
        double peakValue = -1;
        // The peak search runs on the scaled curve inside the interval found on the unscaled one,
        // so the bin can differ from mainPeak's index.
        for (bin = gapRange.getStart(); bin < gapRange.getEnd(); ++bin) {
            if (scaled.valueAt(bin) > peakValue) {
                peakValue = scaled.valueAt(bin);
                peakBin = bin;
            }
        }
        if (peakBin < 0)
            return 1.0;
        if (peakValue <= 0)
            return 1.0;

        // Expand this peak
        InterpolatedExtremum peak = new InterpolatedExtremum(scaled, peakBin, true);
        // The interval is widened to where values fall to 30% of the scaled peak height.
        peak.computeInterval(peakValue * 0.3);
        IndexRange range = peak.getInterval();

        // Check if maximum has sufficient bandwidth to the side
        double slopeFactor, distanceFactor;
        // Narrow intervals, or ones that do not reach both sides of the peak bin, cannot be
        // fitted, so both shape factors stay neutral.
        if (range.getLength() < 9 || range.getStart() >= peakBin || range.getEnd() <= (peakBin + 1)) {
            slopeFactor = 1.0;
            distanceFactor = 1.0;
        }
        else {
            // Get spreading of adjacent spectral values and compare with a Gaussian curve
            double rmsValue = 0;
            double spreadLeft = peakSpread(range.getStart(), peakBin, peakValue, scaled);
            double spreadRight = peakSpread(range.getEnd() - 1, peakBin, peakValue, scaled);
            double spread = (spreadLeft + spreadRight) * 0.5;
            if (spread > 0) {
                // Substitute the mean spread where a side is zero or larger than the other
                if (spreadLeft == 0 || spreadLeft > spreadRight)
                    spreadLeft = spread;
                // The condition reuses the updated spreadLeft, so after a substitution on the left
                // the right side is compared to the mean.
                if (spreadRight == 0 || spreadLeft > spreadRight)
                    spreadRight = spread;

                // positionAt(bin) is used as the x coordinate, while valueAt(bin) is the level.
                double peakX = scaled.positionAt(peakBin);
                double sigma2left = spreadLeft * spreadLeft;
                double sigma2right = spreadRight * spreadRight;
                for (bin = range.getStart(); bin < range.getEnd(); ++bin) {
                    double dx = scaled.positionAt(bin) - peakX;
                    double curveValue = FastMath.exp(-dx * dx / (bin < peak.getIndex() ? sigma2left : sigma2right)) * peakValue;
                    double delta = scaled.valueAt(bin) - curveValue;
                    rmsValue += delta * delta;
                }
                // The sum runs over range and is divided by range's length, then normalised by
                // the peak height to give a relative RMS.
                rmsValue = FastMath.sqrt(rmsValue / range.getLength()) / peakValue;
                // Width is measured in x units, bins times spectrum delta.
                distanceFactor = distanceCurve.valueAt(range.getLength() * spectrum.getDelta());
                slopeFactor = slopeCurve.valueAt(rmsValue);
            }
            else {
                distanceFactor = 1;
                slopeFactor = 1;
            }
        }

        // The weakest of the three criteria decides; distance and slope combine multiplicatively.
        double result = Math.min(Math.min(peakRatio, gapFactor), distanceFactor * slopeFactor);
        return result;
    }

    private double peakSpread(int bin, int peakBin, double peakValue, DataCurve spectrum) {
        double deltaX = spectrum.getDelta() * (bin - peakBin);
        double spreadFactor = spectrum.valueAt(bin) / peakValue;
        // Inverts exp(-x^2/sigma^2): a value at 1/e of the peak gives factor 1, so the spread
        // equals |deltaX|. A value equal to the peak gives 0 and is reported as no spread.
        spreadFactor = FastMath.sqrt(-FastMath.log(spreadFactor));
        if (spreadFactor == 0)
            return 0;
        return FastMath.abs(deltaX) / spreadFactor;
    }
}
