/*
 * Scores a spectrum by combining three factors derived from it. estimate median-smooths the
 * spectrum and maps a position-weighted energy ratio to a base factor. It then keeps the bins
 * standing above the smoothed curve as peaks and doubles those near mains harmonics. The peak
 * energy share and a harmonic energy ratio go through their own lookup curves, and the result is
 * the base factor times the smaller of those two values. Intermediate factors live in fields, so
 * the getters reflect the latest call, and the setters tune later calls.
 */
package eu.alvavan.common.leak.spectrum;

import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.spectrum.ArrayMath;
import eu.alvavan.common.spectrum.PiecewiseLinear;
import eu.alvavan.common.spectrum.ValueFunction;

import org.apache.commons.math3.util.FastMath;

public class LeakSpectrumEstimator {

	/**
	 * Each table is passed to PiecewiseLinear in the constructor. scaleTable weights bins in
	 * computeRatio, noiseTable maps that ratio, weightTable maps the leak ratio, and ratioTable
	 * maps the harmonic energy ratio.
	 */
	private static final double[][] scaleTable = {{220, 0}, {240, 0.5}, {280, 1.0}};
	private static final double[][] noiseTable = {{0.30, 0.40}, {0.60, 0.70}, {1.00, 1.10}, {1.40, 1.30}};
	private static final double[][] weightTable = {{0.00, 1.10}, {0.04, 1.00}, {0.10, 0.85}, {0.50, 0.70}, {1.00, 0.60}};
	private static final double[][] ratioTable = {{0.05, 1.05}, {0.10, 0.75}, {0.30, 0.50}, {0.80, 0.20}};

	private final ValueFunction scaleCurve;
	private final ValueFunction noiseCurve;
	private final ValueFunction weightCurve;
	private final ValueFunction ratioCurve;

	/**
	 * Results of the latest estimate call, read by the getters; they are 0 before any call.
	 */
	private double baseFactor;
	private double weightedFactor;
	private double ratioFactor;

	private double ratio; // base
	private double leakFactor; // weighted
	private double energyRatio; // ratio

	private double gainCorrection;
	private double thresholdScale;
	private double decayFactor;
	/**
	 * NaN means no fixed frequency, so mainsNoiseWeight tries both 50 and 60.
	 */
	private double fundamentalFrequency;

	public LeakSpectrumEstimator() {
		scaleCurve = new PiecewiseLinear(scaleTable);
		noiseCurve = new PiecewiseLinear(noiseTable);
		weightCurve = new PiecewiseLinear(weightTable);
		ratioCurve = new PiecewiseLinear(ratioTable);

		gainCorrection = 1.0;
		thresholdScale = 1.0;
		decayFactor = 1.0;
		fundamentalFrequency = Double.NaN;
	}

	/**
	 * Estimate the leak factor.
	 *
	 * @param fft the spectrum
	 * @return the leak factor
	 * @throws SpectrumException if the spectrum is all zeros
	 */
	public double estimate(DataCurve fft) throws SpectrumException {
		// The window is 2*h+1 bins with h = round(12/delta), so it is always odd; for example,
		// delta 0.5 gives h = 24 and a window of 49 bins.
		DataCurve smooth = fft.medianFilter(computeHalfWindow(fft)*2+1);

		// Smooth version of spectrum.
		// baseFactor is determined here.
		ratio = computeRatio(fft);
		baseFactor = noiseCurve.valueAt(ratio);
		// gainCorrection scales the distance from 1. A base of 0.7 with gain 0.5 gives 1 - 0.3 *
		// 0.5 = 0.85; gain 1 leaves the base unchanged and gain 0 forces it to 1.
		baseFactor = 1.0 - (1.0 - baseFactor) * gainCorrection;

		// Detect peaks.
		DataCurve peaks = extractPeaks(fft, smooth, thresholdScale);

		// Weight the peaks, with extra weight near mains frequency harmonics.
		DataCurve decayed = applyDecay(peaks, decayFactor);

		// Energy of the weighted peaks relative to the spectrum (leakFactor).
		leakFactor = computeLeakRatio(fft, decayed);
		if (Double.isNaN(leakFactor)) {
			throw new SpectrumException("Cannot calculate spectrum leak factor since the spectrum is all zeros");
		}

		// weightedFactor is determined here.
		weightedFactor = weightCurve.valueAt(leakFactor);

		// ratioFactor is determined here.
		energyRatio = computeEnergyRatio(fft.getValues(), peaks.getValues(), decayed.getValues());
		ratioFactor = ratioCurve.valueAt(energyRatio);

		return baseFactor * Math.min(weightedFactor, ratioFactor);
	}

	// number of bins spanning 12 units of the curve's delta
	private int computeHalfWindow(DataCurve s) {
		return (int) Math.round(12 / s.getDelta());
	}

	/**
	 * Takes bins from round(12/delta) up to round(512/delta), capped at the curve length. Each bin
	 * is split by scaleCurve at its position: the scale share goes to the numerator and the rest
	 * to the denominator. A zero denominator returns 1.
	 */
	private double computeRatio(DataCurve s) {
		int windowStart = (int) Math.round(12 / s.getDelta());
		int windowEnd = Math.min((int) Math.round(512 / s.getDelta()), s.getLength());
		double numerator = 0;
		double denominator = 0;
		for (int i = windowStart; i < windowEnd; i++) {
			double x = s.positionAt(i);
			double y = s.valueAt(i);
			double scale = scaleCurve.valueAt(x);
			denominator += y * (1 - scale);
			numerator += y * scale;
		}
		if (denominator == 0) {
			return 1;
		}
		return numerator / denominator;
	}

	private DataCurve extractPeaks(DataCurve src, DataCurve smooth, double thresholdScale) {
		// The threshold is a multiple of the standard deviation of the smoothed curve.
		double threshold = thresholdScale * FastMath.sqrt(smooth.getVariance());
		// Smoothed bin i is paired with source bin i+offset, where offset is the median
		// half-window; bins at or below the threshold stay 0.
		int offset = computeHalfWindow(src);
		double[] peaks = new double[smooth.getLength()];
		for (int i = 0; i < smooth.getLength(); i++) {
			double peak = src.valueAt(i + offset) - smooth.valueAt(i);
			if (peak > threshold) {
				peaks[i] = peak;
			}
		}
		return new ArraySeries(peaks, smooth.getOffset(), smooth.getDelta());
	}

	private DataCurve applyDecay(DataCurve s, double decay) {
		// Works on a copy, so s is left unchanged.
		DataCurve multiplied = s.copy();
		for (int i = 0; i < s.getLength(); i++) {
			// The weight is 2 inside a mains window and 1 elsewhere, then multiplied by decay; for
			// example, decay 0.5 gives 1.0 and 0.5.
			double factor = mainsNoiseWeight(s.positionAt(i)) + 1;
			multiplied.setAt(i, multiplied.valueAt(i) * factor * decay);
		}
		return multiplied;
	}

	private double mainsNoiseWeight(double x) {
		if (!Double.isNaN(fundamentalFrequency)) {
			return harmonicMatch(x, fundamentalFrequency);
		} else {
			return Math.max(harmonicMatch(x, 50), harmonicMatch(x, 60));
		}
	}

	// 1 if x lies within 6 of the first, second or third multiple of the frequency, else 0
	private double harmonicMatch(double x, double fundamentalFrequency) {
		double window = 6;
		double dX1 = Math.abs(x - fundamentalFrequency);
		double dX2 = Math.abs(x - 2 * fundamentalFrequency);
		double dX3 = Math.abs(x - 3 * fundamentalFrequency);
		// With a frequency of 60, x = 118 lies 2 from 120 and matches; x = 130 lies 10 from 120
		// and 50 from 180, so it does not.
		if (dX1 <= window || dX2 <= window || dX3 <= window) {
			return 1;
		}
		return 0;
	}

	/**
	 * Divides peak energy by spectrum energy, leaving out the first three bins. An all-zero
	 * spectrum gives 0/0, which is the NaN that estimate rejects.
	 */
	private double computeLeakRatio(DataCurve src, DataCurve decayed) {
		double numerator = ArrayMath.sumOfSquares(decayed.getValues(), 0, decayed.getLength());
		double denominator = ArrayMath.sumOfSquares(src.getValues(), 3, src.getLength() - 3);
		return numerator / denominator;
	}

	private double computeEnergyRatio(double[] original, double[] peaks, double[] decayed) {
		// Relates each peak to the decayed values near its second and third multiple.
		int[] signPeaks = new int[peaks.length];
		for (int i = 0; i < peaks.length; i++) {
			signPeaks[i] = (int) Math.round(peaks[i]);
		}

		// +1 if the next bin is higher, else -1 if the previous bin is higher, else 0
		int[] peakPositions = new int[signPeaks.length - 2];
		for (int i = 1; i < signPeaks.length - 1; i++) {
			peakPositions[i - 1] = signPeaks[i + 1] > signPeaks[i] ? +1 : (signPeaks[i - 1] > signPeaks[i] ? -1 : 0);
		}

		// Position i corresponds to array index i-3. The peak at index i-3 is shifted by its
		// neighbour direction and paired with the decayed values at twice and three times that
		// position; indices past the end read as 0. Example: i = 20 with direction 0 reads
		// peaks[17], decayed[37] and decayed[57]; with +1 it reads decayed[38] and decayed[59].
		// Inputs shorter than 61 bins fail with an index error.
		double[] multipliers = new double[55];
		for (int i = 8; i <= 62; i++) {
			int part = i - 4;
			int positionPlus = i + peakPositions[part];
			int energyEmitterPosition1 = positionPlus * 2 - peakPositions[part];
			int energyEmitterPosition2 = positionPlus * 3 - peakPositions[part];
			int index1 = energyEmitterPosition1 - 3;
			int index2 = energyEmitterPosition2 - 3;
			double e1 = index1 >= decayed.length ? 0 : decayed[index1];
			double e2 = index2 >= decayed.length ? 0 : decayed[index2];
			multipliers[i - 8] = peaks[i - 3] * (e1 + e2);
		}
		// Sums the products, divides by the spectrum energy from index 8 onwards, and takes the
		// square root.
		final double ratio = ArrayMath.sum(multipliers, 0, multipliers.length) / ArrayMath.sumOfSquares(original, 8, original.length);
		return Math.sqrt(ratio);
	}

	public double getBaseFactor() {
		return baseFactor;
	}

	public double getWeightedFactor() {
		return weightedFactor;
	}

	public double getRatioFactor() {
		return ratioFactor;
	}

	public void setGainCorrection(double gainCorrection) {
		this.gainCorrection = gainCorrection;
	}

	public void setThresholdScale(double thresholdScale) {
		this.thresholdScale = thresholdScale;
	}

	/**
	 * Scales every decayed value, so the squared sum in computeLeakRatio scales by the square of
	 * this factor.
	 */
	public void setDecayFactor(double decayFactor) {
		this.decayFactor = decayFactor;
	}

	/**
	 * Passing NaN goes back to trying both 50 and 60.
	 */
	public void setFundamentalFrequency(double fundamentalFrequency) {
		this.fundamentalFrequency = fundamentalFrequency;
	}

	public static class SpectrumException extends Exception {
		private SpectrumException(String msg) {
			super(msg);
		}
	}

}
