package eu.alvavan.common.spectrum;

import java.util.Arrays;

import eu.alvavan.common.curve.DataCurve;

/**
 * Compute spectrum quality by testing the spectrum magnitude.
 */
public class ScoreQualityEstimator extends QualityEstimator {
	/**
	 * Compute the quality score for the input spectrum.
	 *
	 * @param data the spectrum to analyze.
	 * @return the quality index, which is in the range 0 to 100, where 0 is bad and 100 is best.
	 */
    @Override
	public double computeQuality(final DataCurve data) {
        return computeAdjustedQuality(data, false, false);
    }

	/**
	 * Compute the quality score for the input spectrum.
	 *
	 * @param data the spectrum to analyze.
	 * @param round if true, the score is rounded to the nearest 10.
	 * @param fromPeak if true, then the peak magnitude adjusts the score.
	 * @return the quality index, which is in the range 0 to 100, where 0 is bad and 100 is best.
	 */
	public double computeAdjustedQuality(final DataCurve data, final boolean round, final boolean fromPeak) {
		// The carrier index is the index of the largest absolute value of the data.
		final int carrier_i = data.indexOfMaxAbs();
		double quality = scoreAtIndex(data, carrier_i);

		if(round) {
			// The value is divided before rounding, so the result is a multiple of 10; for example
			// 47 becomes 50.
			quality = Math.round(quality / 10) * 10;
		}

		if(fromPeak) {
			final double peakMagnitude = Math.abs(data.valueAt(carrier_i));

			if(peakMagnitude < 3.0) {
				quality -= 20;
			} else if(peakMagnitude < 5.0) {
				quality -= 10;
			} else if(peakMagnitude < 12.0) {
				// no adjustment
			} else if(peakMagnitude < 20.0) {
				quality += 10;
			} else {
				quality += 20;
			}
		}

		// The result is always clamped to the range 0 to 100 after any adjustment.
		this.quality = Geometry.clamp(quality, 0.0, 100.0);

		return this.quality;
	}

	/**
	 * Compute the quality score for the carrier index in the input spectrum.
	 *
	 * @param data the spectrum to analyze.
	 * @param carrier_i the index of the carrier peak.
	 * @return the quality score, 0 if the carrier magnitude is at most 0.5.
	 */
	public double scoreAtIndex(final DataCurve data, final int carrier_i) {
		final DataCurve magnitudes = data.abs();
		final double carrierMagnitude = magnitudes.valueAt(carrier_i);

		if(carrierMagnitude <= 0.5) {
			return 0.0;
		}

		final int s = magnitudes.getLength();

		// the number of indices in the tested range centered around s/2.
		final int numbins = (int) Math.round(0.3916015625 / magnitudes.getDelta());

		int hs = (s - numbins) / 2;

		if (hs < 0) {
			hs = 0;
		}

		int he = hs + numbins;

		// The end is capped at the last index, which is itself never included in the window.
		if (he > magnitudes.getLength() - 1) {
			he = magnitudes.getLength() - 1;
		}

		// leave out the values around the carrier peak.
		final int carrier_range = (int) Math.round(50.0 / 2048.0 / magnitudes.getDelta());
		final int rstart = carrier_i - carrier_range;
		final int rend = carrier_i + carrier_range;
		int i = 0;

		// The array is sized for the whole window; the values excluded around the carrier are cut
		// off by the copy below.
		final double[] data_test = new double[he - hs];

		for (int k = hs; k < he; k++) {
			// Values within carrier_range of the carrier are left out so that the carrier does not
			// inflate the noise statistics.
			if (k < rstart || k > rend) {
				data_test[i++] = magnitudes.valueAt(k);
			}
		}

		final double[] sub_array = Arrays.copyOf(data_test, i);

		final double mean = ArrayMath.mean(sub_array, 0, sub_array.length);
		final double variance = ArrayMath.varianceWithMean(sub_array, 0, sub_array.length, mean);
		final double stddev = Math.sqrt(variance);

		// score from the distance between the carrier magnitude and the mean plus 2.5 standard deviations of the remaining values
		return Math.pow((1.0-(mean+2.5*stddev) / carrierMagnitude) * 1.2, 1.5) * 100;
	}
}
