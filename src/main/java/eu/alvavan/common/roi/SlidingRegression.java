/*
 * Fits a line to phase residuals rather than raw values. Once more than five points are present,
 * each y is wrapped against the current prediction. The residual is stored per frameIndex so that
 * removePoint can subtract exactly the pair that was added.
 */
package eu.alvavan.common.roi;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class SlidingRegression extends SimpleRegression {

	double[]	residuals;

	public SlidingRegression(int period) {
		super(true);
		residuals = new double[period];
	}

	public void addPoint(double x, double y, int frameIndex) {
		// wrap residual angle
		final double predicted = (getN() > 5) ? predict(x) : y;
		final double residual = PhaseMath.wrapPhase(y, predicted);

		addData(x, residual);
		// frameIndex must lie in 0..period−1.
		residuals[frameIndex] = residual;
	}

	public void removePoint(double x, int frameIndex) {
		super.removeData(x, residuals[frameIndex]);
	}
}
