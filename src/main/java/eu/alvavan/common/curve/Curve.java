package eu.alvavan.common.curve;

/**
 * Interface for functions with one independent variable and two dependent
 * variables.
 */
public interface Curve extends CurveInfo {

	@Override
	double getDelta();

	@Override
	int getOffset();

	@Override
	int getLength();

	/**
	 * creates shifted copy
	 * 
	 * @param newOffset
	 * @param newSize
	 * @param stability
	 * @return shifted copy
	 */
	Curve shiftedCopy(int newOffset, int newSize, int stability);

	/**
	 * @return a copy of the curve
	 */
	Curve copy();

	/**
	 * adds curves
	 * 
	 * @param curve
	 */
	Curve add(Curve curve);

	/**
	 * multiplies conj(this) with curve, returns result as a new curve
	 * 
	 * conj(this) * curve
	 * 
	 * @param curve
	 * @param startIndex
	 * @param endIndex
	 * @return
	 */
	Curve multiplyConjugate(Curve curve, int startIndex, int endIndex);

	void setValue(int index, double real, double imag);

	double[] getRealArray();

	DataCurve getRealCurve();

	double[] getImagArray();

	DataCurve getAmplitudeCurve();

	DataCurve getPhaseCurve();

	double getReal(int index);

	double getImag(int index);

	/**
	 * ComplexCurve multiplies in place and returns this.
	 */
	Curve multiply(DataCurve weights);

	/**
	 * computes the fft of this curve
	 * 
	 * @param nrBins
	 *            number of fft bins, must be a power of 2
	 * @param windowWeights
	 *            may be null
	 * @param inverse
	 *            true for the inverse transform
	 * @return fft curve
	 */
	public Curve fft(int nrBins, DataCurve windowWeights, boolean inverse);

	/**
	 * describes how other differs from this curve in length, delta or offset.
	 * 
	 * @param other
	 * @return null if they match
	 */
	String diffFrom(Curve other);

	/**
	 * similar to shiftedCopy(newOffset, newSize, stability), but works inplace
	 * 
	 * @param newOffset
	 * @param newSize
	 * @param stability
	 */
	void shift(int newOffset, int newSize, int stability);
}
