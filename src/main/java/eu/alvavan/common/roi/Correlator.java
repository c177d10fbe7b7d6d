package eu.alvavan.common.roi;

import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.ComplexCurve;
import eu.alvavan.common.curve.Curve;
import eu.alvavan.common.curve.DataCurve;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Correlator {

	protected Logger logger;

	// construction ////////////////////////////////////////////////////////////

	public Correlator() {
		logger = LoggerFactory.getLogger(getClass());
	}

	// find trace //////////////////////////////////////////////////////////////

	/**
	 * Builds a trace from the FFTs of the frame correlations of the given bank.
	 * 
	 * @param frames
	 *        the frame correlation bank
	 * @return the trace curve, or null if no correlations are available
	 */
	public DataCurve correlate(FrameCorrelationBank frames) {

		Curve[] dPhi = frames.getCorrelations();
		// No correlations until the bank is filled, so callers must handle null.
		if (dPhi == null || dPhi.length == 0)
			return null;

		// apply FFT to the correlations

		Curve[] correlations = computeSpectra(frames.getCorrelations());

		// averaged correlation curve

		int correlationLength = correlations[0].getLength();
		// The span is length times delta, and dt below is its inverse.
		double spectrumSpan = correlationLength * correlations[0].getDelta();
		double averageLength = frames.getFrameSpacing() * spectrumSpan;
		int roiHalfLength = (int) Math.round(0.5 * averageLength);

		// Clamps the half-window when the frame spacing exceeds the spectrum length.
		if (averageLength > correlations[0].getLength()) {
			logger.warn("FFT too short; FFTlength = {}, halfFrameSamples={}", correlations[0].getLength(), averageLength);
			roiHalfLength = correlations[0].getLength() / 2;
		}

		double timeOffset = 0.5 * frames.getCorrelationLength() * spectrumSpan;
		int offsetHalfLength = (int) Math.round(timeOffset);

		double[] trace = new double[offsetHalfLength * 2];

		int frameOffset = correlations.length / 2;
		// Frame i's peak is placed i * averageLength from the trace center; the FFT's
		// negative-frequency tail fills the left side and the head fills the right side.
		for (int i = -frameOffset; i < correlations.length - frameOffset; i++) {

			// spacing between peaks in fft corresponding to delta t
			double peakDistance = i * averageLength;
			int dataOffset = offsetHalfLength + (int) Math.round(peakDistance);

			Curve c = correlations[i + frameOffset];
			DataCurve fftMagnitude = c.fft(c.getLength(), null, true).getRealCurve();

			for (int j = 0; j < roiHalfLength; j++) {
				int insertionIndex = dataOffset - roiHalfLength + j;
				// Writes that fall outside the trace are dropped; neighbouring frames may
				// overwrite each other.
				if (0 <= insertionIndex && insertionIndex < trace.length)
					trace[insertionIndex] = fftMagnitude.valueAt(fftMagnitude.getLength() - roiHalfLength + j);
				insertionIndex = dataOffset + j;

				if (0 <= insertionIndex && insertionIndex < trace.length)
					trace[insertionIndex] = fftMagnitude.valueAt(j);
			}
		}

		double dt = 1 / spectrumSpan;
		return new ArraySeries(trace, -offsetHalfLength, dt);
	}

	/**
	 * All correlations must have the length of the first; each is doubled to 2*length with a
	 * Hermitian upper half, giving a real-valued inverse transform.
	 */
	private Curve[] computeSpectra(Curve[] correlations) {

		Curve[] spectra = new ComplexCurve[correlations.length];
		int length = correlations[0].getLength();

		for (int i = 0; i < spectra.length; i++) {
			Curve dataIn = correlations[i];
			Curve dataOut = dataIn.shiftedCopy(dataIn.getOffset(), length * 2, 0);
			// mirror the conjugated lower half into the upper half
			for (int j = 1; j < length; j++) {
				dataOut.setValue(length + j, dataOut.getReal(length - j), -dataOut.getImag(length - j));
			}
			spectra[i] = dataOut;
		}
		return spectra;
	}

}
