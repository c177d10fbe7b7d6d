package eu.alvavan.common.signal.filter;

import eu.alvavan.common.curve.DataCurve;

import java.util.Arrays;

/**
 * Growable sample store; the first size entries are valid and the array may be longer.
 */
public class SampleBuffer {

	private double[]	samples;
	private int			size;

	public SampleBuffer(int initialCapacity) {
		if (initialCapacity < 0)
			throw new IllegalArgumentException();

		samples = new double[initialCapacity];
		// The buffer starts filled with initialCapacity zeros, not empty.
		size = initialCapacity;
	}

	/**
	 * Returns the current amount of frames in the buffer.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Returns the currently buffered frames. The buffer length may be greater than {@code size}.
	 */
	public double[] getSamples() {
		return samples;
	}

	/**
	 * Appends all data values of the specified data curve to this buffer.
	 */
	public void append(DataCurve curve) {
		int sampleCount = size + curve.getLength();
		if (samples.length < sampleCount) {
			// Growth is exact to the new size, with no extra headroom.
			samples = Arrays.copyOf(samples, sampleCount);
		}

		curve.copyTo(samples, 0, size, -1);
		size = sampleCount;
	}

	/**
	 * Discards the first {@code nToDiscard} values and shifts {@code nToKeep} values down by
	 * {@code nToDiscard} delta indices.
	 */
	public void discardPrefix(int nToDiscard, int nToKeep) {

		// check special cases
		if (nToDiscard == 0)
			return;

		if (nToDiscard < 0)
			throw new IllegalArgumentException();
		if (nToKeep < 0)
			throw new IllegalArgumentException();
		if (nToDiscard + nToKeep > size)
			throw new IndexOutOfBoundsException();

		// Only nToKeep samples are moved, but size is reduced by nToDiscard; the caller must pass
		// nToKeep equal to size - nToDiscard.
		System.arraycopy(samples, nToDiscard, samples, 0, nToKeep);
		size -= nToDiscard;
	}

}
