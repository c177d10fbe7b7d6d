/*
 * Maps a ratio to an integer through a piecewise linear curve built from six fixed points. The
 * single instance is created on first use.
 */
package eu.alvavan.common.signal;

import eu.alvavan.common.spectrum.PiecewiseLinear;

/**
 * Lookup table mapping a ratio to an integer value.
 */
public class RatioLookup {

	private static RatioLookup	instance	= null;

	private PiecewiseLinear		interpolator;

	private RatioLookup() {
		this.interpolator = createInterpolator();
	}

	private PiecewiseLinear createInterpolator() {
		double[][] points = new double[][] {
						// ratio, value
						{
										1.5,
										0 },
						{
										2,
										25 },
						{
										4,
										50 },
						{
										10,
										70 },
						{
										20,
										80 },
						{
										50,
										100 },
		};
		return new PiecewiseLinear(points);
	}

	public static RatioLookup getInstance() {
		if (instance == null)
			instance = new RatioLookup();
		return instance;
	}

	public int lookup(double ratio) {
		// Non-positive and NaN ratios map to 0.
		if (ratio <= 0 || Double.isNaN(ratio))
			return 0;

		// The cast drops the fractional part.
		return (int) interpolator.valueAt(ratio);
	}

}
