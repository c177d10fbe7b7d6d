/*
 * Streams sample blocks through a 241-tap FIR filter. process appends input to a SampleBuffer,
 * rebuilds the kernel from a Kaiser window basis when the start or end indices change, convolves
 * every full window, and keeps the last 240 samples for the next call. synchronize clears the
 * runtime state, and isSynchronized then recreates the buffer and basis, so process needs that
 * order. Without a valid index range, input passes through delayed by halfLength.
 */
package eu.alvavan.common.signal.filter;

import eu.alvavan.common.binding.SinkBinder;
import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.filter.window.KaiserWindow;
import eu.alvavan.common.filter.window.WindowedSincFilter;

import java.util.Arrays;

public class AdaptiveFilter extends SinkBinder {

	private int			startIndex;
	private int			endIndex;

	private int			lastStart;
	private int			lastEnd;
	private double[]	kernel;
	private double[]	basis;

	// properties //////////////////////////////////////////////////////////////

	// immutable

	private int				correlationLength	= 241;
	/**
	 * Integer division gives 120.
	 */
	private int				halfLength			= correlationLength / 2;

	// runtime data

	private int				sampleCount;
	private int				outputLength;

	private SampleBuffer	buffer;
	private double[]		output;

	// construction ////////////////////////////////////////////////////////////

	public AdaptiveFilter(String name) {
		super(name);
	}

	@Override
	public boolean isSynchronized() {
		if (!super.isSynchronized())
			return false;

		// The new buffer starts with 120 zero samples, which centers output i on input sample i.
		this.buffer = new SampleBuffer(halfLength);
		this.basis = new KaiserWindow().coefficients(correlationLength);
		return true;
	}

	@Override
	public void synchronize() {

		this.lastStart = 0;
		this.lastEnd = 0;
		this.kernel = null;
		this.sampleCount = 0;
		this.outputLength = 0;
		this.buffer = null;
		this.output = null;

		super.synchronize();
	}

	// filter methods //////////////////////////////////////////////////////////

	private void updateKernel(double dt) {

		// After a reset both indices are 0, so start = end = 0 skips the rebuild and the kernel
		// stays null. A change in dt alone does not rebuild the kernel.
		if (startIndex == lastStart && endIndex == lastEnd)
			return;
		lastStart = startIndex;
		lastEnd = endIndex;

		// A negative start or an empty range gives no kernel, which selects passthrough.
		if (startIndex < 0 || endIndex <= startIndex) {
			kernel = null;
		} else {
			kernel = WindowedSincFilter.applyWindow(basis, startIndex, endIndex, 1 / dt);
		}
	}

	private void synchronizeChildren() {
		if (buffer.getSize() < correlationLength) {
			outputLength = 0;
			return;
		}
		// For example, 120 prefilled samples plus 200 input samples give 320 − 240 = 80 outputs.
		// Discarding 80 then leaves 240 samples for the next call.
		outputLength = buffer.getSize() - (correlationLength - 1);

		// ensure we have enough capacity in the result array
		if (output == null || output.length < outputLength)
			output = new double[outputLength];
		else
			Arrays.fill(output, 0, outputLength, 0);

		double[] samples = buffer.getSamples();

		if (kernel != null) {
			for (int i = 0; i < outputLength; i++) {
				for (int j = 0; j < correlationLength; j++) {
					output[i] += samples[i + j] * kernel[j];
				}
			}
		} else { // no kernel; return input signal without filtering
			for (int i = 0; i < outputLength; i++) {
				// Sample halfLength + i is the center of window i.
				output[i] = samples[halfLength + i];
			}
		}

		// discard all but correlationLength - 1 values
		buffer.discardPrefix(outputLength, correlationLength - 1);
	}

	public DataCurve process(DataCurve input) {

		// deliver input data
		buffer.append(input);
		updateKernel(input.getDelta());

		// recalculate internal state
		synchronizeChildren();

		// return result if we have one
		ArraySeries result = new ArraySeries(null, sampleCount, input.getDelta());
		// With fewer than 241 buffered samples, the result carries no values but still starts at
		// sampleCount.
		if (outputLength > 0) {
			result.setLength(outputLength);
			result.setValues(output);
		}
		// Advancing by the output count lets consecutive results continue the sample position.
		sampleCount += outputLength;
		return result;
	}

	public void setStartIndex(int i) {
		this.startIndex = i;
	}

	public void setEndIndex(int i) {
		this.endIndex = i;
	}

}
