/*
 * Holds a curve's integer offset and sample spacing delta; sample i sits at position delta *
 * (offset + i).
 */
package eu.alvavan.common.curve;

public abstract class AbstractCurve implements CurveInfo {
	protected int offset;
	protected double delta;
	
	@Override
	public double getDelta() {
		return delta;
	}

	@Override
	public int getOffset() {
		return offset;
	}
	
	@Override
	public double positionAt(final int i) {
		return delta * (offset + i);
	}

}
