/*
 * Stores a complex-valued sampled curve as parallel real and imaginary arrays, placed on an axis
 * by the inherited offset and delta. The two arrays are either both null or both of the same
 * length. add and multiply change these arrays in place and return this. copy, multiplyConjugate,
 * fft and the real, imaginary, amplitude and phase accessors build new curves instead. fft copies
 * the samples into a power-of-two buffer, optionally windows it, and transforms it in place with
 * Apache Commons Math. shift works through DataCurve: the real and imaginary parts are pulled out,
 * shifted separately and stored back.
 */
package eu.alvavan.common.curve;

import java.util.Arrays;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.apache.commons.math3.util.ArithmeticUtils;

import eu.alvavan.common.spectrum.SpectrumUtils;

/**
 * An implementation of the complex curves interface.
 * 
 */
public class ComplexCurve extends AbstractCurve implements Curve {

	/**
	 * Real parts; getLength is taken from this array, and null means length zero.
	 */
	private double[] real;

	/**
	 * Imaginary parts; always the same length as real, or null together with it.
	 */
	private double[] imag;

	@Override
	public Object clone() {
		// Delegates to copy, so the arrays are duplicated rather than shared.
		return copy();
	}

	/**
	 * @param real
	 * @param imag
	 * @param offset
	 * @param delta
	 */
	public ComplexCurve(double[] real, double[] imag, int offset, double delta) {
		// Rejects a single null array or arrays of unequal length before anything is stored. The
		// arrays are then cloned, so later changes to the caller's arrays do not reach this curve.
		checkArrays(real, imag);
		this.real = real != null ? real.clone() : null;
		this.imag = imag != null ? imag.clone() : null;
		this.offset = offset;
		this.delta = delta;
	}

	@Override
	public DataCurve getAmplitudeCurve() {
		ArraySeries result = new ArraySeries(null, offset, delta);
		int length = getLength();
		// The result is only given a length when this curve is non-empty, and it keeps the same
		// offset and delta.
		if (length > 0) { 
			result.setLength(length);
			double[] amplitudes = result.getValues();
			for (int i = 0; i < length; ++i) {
				// Magnitude sqrt(re*re + im*im); for example, re=3 and im=4 gives 5, and hypot
				// avoids overflow in the squares.
				amplitudes[i] = Math.hypot(real[i], imag[i]);
			}
		}
		return result;
	}

	@Override
	public Curve add(Curve other) {
		Curve result = this;
		// Length, delta and offset must all match so that indexes line up one to one; other's
		// values are added into this curve's own arrays, and this is returned.
		if (diffFrom(other) != null) {
			throw new IllegalArgumentException("incompatible curves " + diffFrom(other));
		}
		double[] otherReal = other.getRealArray();
		double[] otherImag = other.getImagArray();
		for (int i = 0; i < real.length; ++i) {
			real[i] += otherReal[i];
			imag[i] += otherImag[i];
		}
		return result;
	}

	@Override
	public Curve copy() {
		// Allocates fresh arrays here; the constructor then clones them once more.
		double[] real = null;
		if (this.real != null) {
			real = new double[getLength()];
			System.arraycopy(this.real, 0, real, 0, real.length);
		}

		double[] imag = null;
		if (this.imag != null) {
			imag = new double[getLength()];
			System.arraycopy(this.imag, 0, imag, 0, imag.length);
		}

		return new ComplexCurve(real, imag, offset, delta);
	}

	@Override
	public Curve multiplyConjugate(Curve other, int startIndex,
			int endIndex) {
		if (other == null) {
			throw new IllegalArgumentException("other curve may not be null!");
		}
		// The result covers the half-open range [startIndex, endIndex). For example, 10 to 14
		// gives 4 samples, and result[0] comes from index 10.
		int resultLength = endIndex - startIndex;
		if (resultLength < 0) {
			throw new IllegalArgumentException("endIndex < startIndex");
		}

		double[] otherReal = other.getRealArray();
		double[] otherImag = other.getImagArray();
		
		double[] resultReal = new double[resultLength];
		double[] resultImag = new double[resultLength];
		for (int i = startIndex; i < endIndex; ++i) {
			// For this = a+bi and other = c+di, this computes conj(this)*other = (ac+bd) +
			// (ad-bc)i.
			resultReal[i - startIndex] = real[i]*otherReal[i]+imag[i]*otherImag[i];
			resultImag[i - startIndex] = real[i]*otherImag[i]-imag[i]*otherReal[i];
		}
		
		// The result keeps this curve's offset and delta regardless of startIndex.
		return new ComplexCurve(resultReal, resultImag, getOffset(), getDelta());
	}

	@Override
	public Curve fft(int fftLength, DataCurve windowCoefficients, boolean inverse) {
		// FastFourierTransformer accepts only power-of-two lengths, so this is checked up front.
		if (!ArithmeticUtils.isPowerOfTwo(fftLength)) {
			throw new IllegalArgumentException("bins must be a power of two!");
		}
		if (windowCoefficients != null && windowCoefficients.getLength() != fftLength)
			throw new IllegalArgumentException(
					"the length of the windowCoefficients curve must be the same as the number of FFT bins!");
		
		// Bin spacing comes from this curve's delta and the bin count; the spectrum always starts
		// at offset 0.
		double factor = SpectrumUtils.binFactor(delta, fftLength, inverse);
		
		ComplexCurve curveSpectrum = new ComplexCurve(null, null, 0, factor);
        // Zero-filled buffers of fftLength. A shorter curve is zero-padded and a longer one is cut
        // to its first fftLength samples.
        curveSpectrum.setLength(fftLength);

        int length = getLength();
        // An empty curve returns the all-zero spectrum without any transform.
        if (length < 1) {
        	return curveSpectrum;
        }
        	
        double[] real = curveSpectrum.getRealArray();
        double[] imag = curveSpectrum.getImagArray();
        int count = Math.min(length, fftLength);
        // convert complex curve to complex array for input to DFT
        System.arraycopy(this.real, 0, real, 0, count);
        System.arraycopy(this.imag, 0, imag, 0, count);
        
        if (windowCoefficients != null) {
        	// Window weights scale both the real and the imaginary parts of the copied samples.
        	windowCoefficients.multiplyInto(real, 0, 0, count);
        	windowCoefficients.multiplyInto(imag, 0, 0, count);
        }
        // Transforms curveSpectrum's own arrays in place, so no further copy is needed. STANDARD
        // normalization leaves the forward transform unscaled.
        FastFourierTransformer.transformInPlace(new double[][] {real, imag}, DftNormalization.STANDARD, inverse ? TransformType.INVERSE : TransformType.FORWARD);
        
		return curveSpectrum;
	}

	@Override
	public double getImag(int index) {
		return imag[index];
	}

	@Override
	public double[] getImagArray() {
		// Returns the internal array itself, so writes through it change this curve.
		return imag;
	}

	@Override
	public int getLength() {
		// Length is read from real alone, which relies on imag having the same length.
		return real != null ? real.length : 0;
	}

	@Override
	public double getReal(int i) {
		return real[i];
	}

	@Override
	public double[] getRealArray() {
		return real;
	}

	public DataCurve getImagCurve() {
		ArraySeries result = new ArraySeries(null, offset, delta);
		int length = getLength();
		if (length > 0) { 
			result.setLength(length);
			double[] imag = result.getValues();
			System.arraycopy(this.imag, 0, imag, 0, this.imag.length);
		}
		return result;
	}
	
	/**
	 * verify match in everything but the values.
	 */
	@Override
	public String diffFrom(Curve other) {
		if (other == null) {
			return "other is null";
		} else if (getLength() != other.getLength()) {
			return "different lengths " + getLength() + " " + other.getLength();
		} else if (getDelta() != other.getDelta()) {
			return "different deltas " + getDelta() + " " + other.getDelta();
		} else if (getOffset() != other.getOffset()) {
			return "different offsets " + getOffset() + " " + other.getOffset();
		} else {
			return null;
		}
	}
	
	/**
	 * verify match in everything but the values.
	 */
	public String diffFrom(DataCurve other) {
		if (other == null) {
			return "other is null";
		} else if (getLength() != other.getLength()) {
			return "different lengths " + getLength() + " " + other.getLength();
		} else if (getDelta() != other.getDelta()) {
			return "different deltas " + getDelta() + " " + other.getDelta();
		} else if (getOffset() != other.getOffset()) {
			return "different offsets " + getOffset() + " " + other.getOffset();
		} else {
			return null;
		}
	}

	@Override
	public Curve multiply(DataCurve weights) {
		Curve result = this;
		// Both parts of each sample are scaled in place by the matching real weight.
		if (diffFrom(weights) != null) {
			throw new IllegalArgumentException("incompatible curves" + diffFrom(weights));
		}
		
		double[] values = weights.getValues();
		for (int i = 0; i < real.length; ++i) {
			real[i] *= values[i];
			imag[i] *= values[i];
		}
		return result;
	}

	@Override
	public DataCurve getPhaseCurve() {
		ArraySeries result = new ArraySeries(null, offset, delta);
		int max = getLength();
		if (max > 0) { 
			result.setLength(max);
			double[] phases = result.getValues();
			for (int i = 0; i < max; i++) {
				// atan2 takes the quadrant from both signs and returns an angle between -pi and
				// pi.
				double phi = Math.atan2(imag[i], real[i]);
				phases[i] = phi;
			}
		}
		return result;
	}

	@Override
	public DataCurve getRealCurve() {
		ArraySeries result = new ArraySeries(null, offset, delta);
		int length = getLength();
		if (length > 0) { 
			result.setLength(length);
			double[] real = result.getValues();
			System.arraycopy(this.real, 0, real, 0, this.real.length);
		}
		return result;
	}

	@Override
	public Curve shiftedCopy(int newOffset, int newSize, int stability) {
		// Copies first so this curve is left untouched, then shifts the copy in place.
		Curve result = copy();
		result.shift(newOffset, newSize, stability);
		return result;	
	}

	@Override
	public void shift(int newOffset, int newSize, int stability) {
		// Both parts are shifted with the same parameters, then stored back with the new offset;
		// delta stays the same.
		DataCurve realCurve = getRealCurve();
		DataCurve imagCurve = getImagCurve();
		
		realCurve.shift(newOffset, newSize, stability);
		imagCurve.shift(newOffset, newSize, stability);
		
		this.offset = newOffset;
		this.real = realCurve.getValues();
		this.imag = imagCurve.getValues();
	}

	/**
	 * Zero sets both arrays to null. Growing keeps existing values and pads with zeros, shrinking
	 * truncates, and starting from empty allocates new zeroed arrays.
	 */
	public void setLength(int newLength) {
		if (newLength < 0) {
			throw new IllegalArgumentException("newLength must be >= 0");
		}

		if (newLength == 0) {
			real = null;
			imag = null;
		} else if (real != null) {
			real = Arrays.copyOf(real, newLength);
			imag = Arrays.copyOf(imag, newLength);
		} else {
			real = new double[newLength];
			imag = new double[newLength];			
		}
	}
	
	@Override
	public void setValue(int index, double real, double imag) {
		this.real[index] = real;
		this.imag[index] = imag;
	}
	
	private void checkArrays(double[] real, double[] imag) {
		// Only a single null array is rejected; both null is allowed and means an empty curve.
		if (real == null && imag != null || real != null && imag == null) {
			throw new IllegalArgumentException(
					"value arrays must be either both null or both non-null!");
		} else if (real == null) {
			// both null: nothing else to check
		} else if (real.length != imag.length) {
			throw new IllegalArgumentException(
					"value arrays must have the same length!");
		}
	}
}
