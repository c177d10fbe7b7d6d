package eu.alvavan.common.curve;

import java.text.DecimalFormat;

import eu.alvavan.common.spectrum.IndexRange;

/**
 * Holds the index of a local peak (sign +1) or trough (sign -1) on a curve; the value is read live
 * from the curve.
 */
public class Extremum implements Comparable {

	protected DataCurve curve;
	private int index;
	private int sign;

	@Override
	public int compareTo(Object o) {
		return compareValue((Extremum)o);
	}
	
	public Extremum(DataCurve curve, int index, boolean isMaximum) {
		super();
		this.curve = curve;
		this.index = index;
		this.sign = isMaximum ? 1 : -1;
	}
	
	/**
	 * For maxima, a larger value compares greater; for minima the order is reversed. Mixing the
	 * two throws.
	 */
	public int compareValue(Extremum other) {
		if (this.sign != other.sign) {
			throw new UnsupportedOperationException();
		} else {
			double otherValue = other.getValue();
			double thisValue = getValue();
			if (thisValue < otherValue) {
				// Multiplying by sign lets one comparison handle both peaks and troughs.
				return -sign;
			} else if (thisValue == otherValue) {
				return 0;
			} else {
				return sign;
			}
		}
	}

	/**
	 * @param criticalValueFactor
	 * @return the range of values between lower and upper crossing with
	 *         criticalValueFactor * value (e.g. -3dB cut points). the range is
	 *         half open containing [lower, upper[ if lower != upper no lower or
	 *         no upper crossing is found result contains extremum
	 */
	public IndexRange findCrossingRangeRelative(double criticalValueFactor) {
		// Example: factor 0.5 on a peak of 10 searches for crossings of 5.
		return findCrossingRange(criticalValueFactor * getValue());
	}

	/**
	 * @param criticalValue
	 * @return range around local peak where peak and therefore intervall range
	 *         is below or above criticalPeakValue. if a peak is higher (or
	 *         lower) or equal to the criticalLevel at the interval end points
	 *         it is included in the interval. if the peak itself is below (or
	 *         above to the value) it is excluded. inclusion/exclusion is
	 *         assymetric to support finding unique peaks or no peaks
	 */
	public IndexRange findCrossingRange(double criticalValue) {
		// Returns null when the extremum itself is on the wrong side of the critical value.
		if (this.curve.valueAt(this.index) * sign < criticalValue * sign) {
			return null;
		}

		// If no crossing is found to the left, the range starts at 0.
		int resultStart = 0;
		for (int i = this.index - 1; i >= 0; --i) {
			if (this.curve.valueAt(i) * sign < criticalValue * sign) {
				resultStart = i + 1;
				break;
			}
		}
		
		// End is exclusive; it is the first point past the threshold, or the curve length.
		int resultEnd = this.curve.getLength();
		for (int i = this.index + 1; i < this.curve.getLength(); ++i) {
			if (this.curve.valueAt(i) * sign < criticalValue * sign) {
				resultEnd = i;
				break;
			}
		}
		
		return new IndexRange(resultStart, resultEnd);
	}

	public DataCurve getCurve() {
		return curve;
	}

	public double getValue() {
		return this.curve.valueAt(this.index);
	}

	public int getIndex() {
		return index;
	}

	/**
	 * @return the curve value at the extremum
	 */
	public double getHeight() {
		return this.curve.valueAt(this.index);
	}

	public boolean isMaximum() {
		return sign == 1;
	}

	@Override
	public String toString() {
		if (curve == null)
			return "no curve with extremum";
		DecimalFormat df = new DecimalFormat("0.########");
		return "  i=" + index + "  x=" + curve.positionAt(index)
				+ "  height=" + df.format(getHeight());
	}
	
}
