/*
 * Extends an extremum with a stored crossing interval and a value set by the caller.
 * computeInterval must run, and must find a range, before getShiftedInterval is called.
 * getShiftedInterval copies the interval and moves it from this curve's index frame into that of a
 * curve with another offset. Copying another InterpolatedExtremum carries over the interval but
 * not the interpolated value.
 */
package eu.alvavan.common.curve;

import java.text.DecimalFormat;

import eu.alvavan.common.spectrum.IndexRange;

public class InterpolatedExtremum extends Extremum {

	private double interpolatedValue;
	private IndexRange interval;

	public InterpolatedExtremum(DataCurve curve, int index,	boolean isMaximum) {
		super(curve, index, isMaximum);
	}
	
	public InterpolatedExtremum(Extremum extremum) {
		super(extremum.getCurve(), extremum.getIndex(), extremum.isMaximum());
	}
	
	public InterpolatedExtremum(InterpolatedExtremum other) {
		super(other.getCurve(), other.getIndex(), other.isMaximum());
		this.interval = other.getInterval();
	}
	
	public IndexRange getInterval() {
		return interval;
	}
	
	public IndexRange getShiftedInterval(int extendedCurveOffset) {
		IndexRange result = interval.copy();
		if (getCurve() != null) {
			// Example: curve offset 100 and extended offset 80 move the range by +20.
			result.shift(getCurve().getOffset() - extendedCurveOffset);
		}
		return result;
	}
	public double getInterpolatedValue() {
		return interpolatedValue;
	}
	
	public void setInterpolatedValue(double interpolatedValue) {
		this.interpolatedValue = interpolatedValue;
	}
	
	public void computeInterval(double criticalLevel) {
		interval = findCrossingRange(criticalLevel);
	}
	
	@Override
	public String toString() {
		String result = super.toString();
		if (interval != null && getCurve() != null) {
			DecimalFormat df = new DecimalFormat("0.########");
			result += "  [" + df.format(getCurve().positionAt(interval.getStart())) + ", " + df.format(getCurve().positionAt(interval.getEnd())) + "[";
		}
		return result;
	}

}
