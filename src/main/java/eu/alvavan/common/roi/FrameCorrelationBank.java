/*
 * Accumulates cross-spectra between a sliding history of left and right frames, one accumulator
 * per frame separation from -n to n. Each update call pushes the newest pair to slot 0 and sizes
 * the buffers from the frame length, the sample spacing and correlationLength. Once the history is
 * full, it adds rightFrame times conjugate leftFrame into each accumulator. getFrameSpacing and
 * toFrameIndex require at least one update call. copy and applyFilter produce deep copies, and
 * applyFilter multiplies every correlation of the copy by a filter.
 */
package eu.alvavan.common.roi;

import eu.alvavan.common.curve.ComplexCurve;
import eu.alvavan.common.curve.Curve;
import eu.alvavan.common.curve.DataCurve;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.math3.util.FastMath;

public class FrameCorrelationBank {
	private Curve[]	leftFrames;
	private Curve[]	rightFrames;
	private Curve[]	correlations;

	/**
	 * Zero means update has not allocated buffers yet; the getters that need the spacing throw in
	 * that state.
	 */
	private double	frameSpacing;
	/**
	 * Read only when update reallocates, so a new value takes effect at the next reallocation.
	 */
	private double	timeOffset					= 0;
	/**
	 * update zeros bins 0 through offsetSamples of each product, so offsetSamples + 1 bins are
	 * cleared per product.
	 */
	private int		offsetSamples				= 0;

	// immutable
	private double	correlationLength;

	private Logger	logger;

	@Override
	public Object clone() {
		return this.copy();
	}


	public FrameCorrelationBank(double correlationLength) {
		this.correlationLength = correlationLength;
		logger = LoggerFactory.getLogger(getClass());
	}

	/**
	 * Deep-copies every frame and accumulator, plus frameSpacing. Every history slot must be
	 * filled, because a null frame slot throws when copy is called on it.
	 */
	public FrameCorrelationBank copy() {
		FrameCorrelationBank result = new FrameCorrelationBank(correlationLength);
		result.leftFrames = new Curve[leftFrames.length];
		result.rightFrames = new Curve[leftFrames.length];
		for (int i = 0; i < leftFrames.length; i++) {
			result.leftFrames[i] = leftFrames[i].copy();
			result.rightFrames[i] = rightFrames[i].copy();
		}
		result.correlations = new Curve[correlations.length];
		for (int i = 0; i < correlations.length; i++)
			result.correlations[i] = correlations[i].copy();
		result.frameSpacing = frameSpacing;
		return result;
	}

	/**
	 * Leaves this bank unchanged and filters only the copy.
	 */
	public FrameCorrelationBank applyFilter(DataCurve filter) {

		FrameCorrelationBank result = this.copy();
		Curve[] corr = result.getCorrelations();
		for (Curve c : corr)
			c.multiply(filter);

		return result;
	}


	public double getCorrelationLength() {
		return correlationLength;
	}

	/**
	 * Returns the live accumulator array. It is null until the oldest slot is filled, which takes
	 * n + 1 updates after a reallocation.
	 */
	public Curve[] getCorrelations() {

		if (this.leftFrames == null)
			return null;

		if (this.leftFrames[leftFrames.length - 1] == null)
			return null;

		return this.correlations;
	}

	public double getFrameSpacing() {
		if (this.frameSpacing == 0)
			throw new UnsupportedOperationException("call update first");
		return this.frameSpacing;
	}

	public int toFrameIndex(double time) {
		if (this.frameSpacing == 0)
			throw new UnsupportedOperationException("call update first");

		// Rounds time in frame units and clamps the result to ±(history length − 1). With spacing
		// 0.5 and history length 4, time 1.2 gives 2, and time 10 gives 20, which is clamped to 3.
		int result = (int) Math.round(time / frameSpacing);

		int lim = leftFrames.length - 1;
		return Math.min(lim, Math.max(-lim, result));
	}

	public int toArrayIndex(double time) {
		// Shifts the range -lim..lim to 0..2·lim, which matches the accumulator index i + n.
		return toFrameIndex(time) + (leftFrames.length - 1);
	}


	public int getOffsetSamples() {
		return offsetSamples;
	}

	public void setTimeOffset(double timeOffset) {
		this.timeOffset = timeOffset;
	}


	public double getFrameDt() {
		if (correlations == null || correlations.length == 0)
			return Double.NaN;
		return correlations[0].getDelta();
	}

	public int getFrameLength() {
		if (correlations == null || correlations.length == 0)
			return -1;
		return correlations[0].getLength();
	}

	/**
	 * Pushes a new pair of frames and accumulates the correlations of the left and right frames
	 * for all separations from -n to n.
	 * 
	 * @return the correlations if all frames are filled; null otherwise
	 */
	public Curve[] update(Curve left, Curve right) {
		// A null input is ignored and leaves the history untouched.
		if (left == null || right == null)
			return null;

		// A non-null diff means the two frames are incompatible; the diff text becomes the
		// exception message.
		if (left.diffFrom(right) != null)
			throw new IllegalArgumentException(left.diffFrom(right));

		// frame spacing from a quarter of the frame length and the frequency resolution
		final double dt = left.getDelta();
		final double df = 1.0 / (dt * left.getLength());
		// Integer division applies here. For length 1024 and dt 0.001, df ≈ 0.9766 and frameDt =
		// 256·df = 250. A correlationLength of 2000 then gives n = round(2000 / 500) = 4.
		double frameDt = (left.getLength() / 4) * df;

		int nCorrelations = (int) Math.round(correlationLength / (2.0 * frameDt));

		// half the frame length
		int m = left.getLength() / 2;

		// allocate curve space
		if (leftFrames == null || rightFrames == null || correlations == null || this.frameSpacing != frameDt) {
			// A spacing change discards all history and every accumulated sum.
			this.frameSpacing = frameDt;

			leftFrames = new ComplexCurve[nCorrelations + 1];
			rightFrames = new ComplexCurve[nCorrelations + 1];

			correlations = new ComplexCurve[nCorrelations * 2 + 1];
			for (int i = 0; i < correlations.length; i++) {
				// Each accumulator starts as a zero complex curve of m bins, using the input's
				// offset and delta.
				correlations[i] = new ComplexCurve(new double[m], new double[m], left.getOffset(), left.getDelta());
			}

			logger.debug("correlationLength={}, dtFrame={}, frameOffsetsNeeded=" + nCorrelations, correlationLength, frameSpacing);

			offsetSamples = (int) FastMath.round(timeOffset / left.getDelta());
		}

		// shift frames back
		for (int i = leftFrames.length - 1; i > 0; --i) {
			// After the shift, index 0 holds the newest frame and the last index holds the oldest.
			leftFrames[i] = leftFrames[i - 1];
			rightFrames[i] = rightFrames[i - 1];
		}

		if (leftFrames.length > 0) {
			leftFrames[0] = left;
			rightFrames[0] = right;
		}

		// compute new correlations if possible
		int left_ptr = leftFrames.length - 1;
		// For i < 0, the left pointer walks from the oldest slot toward slot 0 while right stays
		// at slot 0. From i = 0 on, left stays at slot 0 while right walks toward older slots. The
		// left index is therefore -i for negative i, and the right index is i otherwise.
		int right_ptr = 0;

		// compute correlation bank with separations -n, -n + 1, .. -2, -1, 0, 1, .. n - 1, n
		// scan through leftFrames and rightFrames from i = -n to n
		for (int i = -nCorrelations; i <= nCorrelations; i++) {
			// Both histories fill together, so while the oldest slot is empty this returns on the
			// first pass, before any accumulator changes.
			if (leftFrames[left_ptr] == null)
				return null;
			if (rightFrames[right_ptr] == null)
				return null;
			Curve s = rightFrames[right_ptr].multiplyConjugate(leftFrames[left_ptr], 0, m);

			// zero the first offsetSamples + 1 values
			for (int i0 = 0; i0 <= offsetSamples; i0++) {
				// The loop is inclusive, so bin 0 is cleared even when offsetSamples is 0.
				s.setValue(i0, 0, 0);
			}

			// accumulate the correlation
			correlations[i + nCorrelations].add(s);

			// decrease left_ptr while i < 0, else increase right_ptr
			if (i < 0) {
				left_ptr -= 1;
			} else {
				right_ptr += 1;
			}
		}

		return getCorrelations();
	}

}
