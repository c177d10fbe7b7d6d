/*
 * Holds a start and end position on a continuous axis and converts to and from index ranges by
 * scaling with a step size. The IndexRange constructor subtracts one from the index end before
 * scaling, and toSequence adds it back. So with a matching step and zero offset the two
 * conversions round-trip.
 */
package eu.alvavan.common.spectrum;

import eu.alvavan.common.curve.CurveInfo;
import java.text.DecimalFormat;

public class Range {

  /**
   * hashCode and equals both use the raw bit patterns, so 0.0 and -0.0 differ while NaN equals
   * NaN.
   */
  @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(end);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(start);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Range)) {
			return false;
		}
		Range other = (Range) obj;
		if (Double.doubleToLongBits(end) != Double.doubleToLongBits(other.end)) {
			return false;
		}
		if (Double.doubleToLongBits(start) != Double
				.doubleToLongBits(other.start)) {
			return false;
		}
		return true;
	}

	private double start;
	private double end;

  public Range(double start, double end) {
    this.start = start;
    this.end = end;
  }

  public Range(IndexRange r, double dx) {
    start = r.getStart()*dx;
    end = (r.getEnd()-1)*dx;
  }

  public double getStart() {
    return start;
  }

  public void setStart(double start) {
    this.start = start;
  }

  public double getEnd() {
    return end;
  }

  public void setEnd(double end) {
    this.end = end;
  }

  public IndexRange toSequence(CurveInfo c) {
    // A step of 1e-8 or less returns null instead of dividing.
    if (c.getDelta() > 1e-8) {
      double f = 1.0 / c.getDelta();
      int off = c.getOffset();
      // With step 0.5, offset 2, start 3.0 and end 5.0 this gives indices 4 and 9.
      int si = (int) Math.round(start * f - off);
      int ei = (int) Math.round(end * f - off + 1.0);
      return new IndexRange(si, ei);
    } else {
      return null;
    }
  }

  @Override
  public String toString() {
    DecimalFormat f = new DecimalFormat("0.###");
    return f.format(start) + ", " + f.format(end);
  }
}
