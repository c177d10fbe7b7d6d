package eu.alvavan.common.curve;

import eu.alvavan.common.spectrum.IndexRange;

/**
 * Real-valued curve on the same delta and offset grid as CurveInfo.
 */
public interface DataCurve extends CurveInfo {

	double[] getValues();

	public DataCurve multiply(DataCurve curve);

	int indexOfMaxAbs();

	int indexOfMax();

	/**
	 * copies values into a buffer
	 * 
	 * @param buffer
	 * @param startIndex
	 * @param bufferOffset
	 * @param count
	 *            number of values to copy, -1 for as many as fit
	 * @return number of values copied
	 */
	int copyTo(double[] buffer, int startIndex, int bufferOffset, int count);

	void setAt(int index, double value);

	void multiplyInto(double[] target, int fromIndex, int offset, int limit);

	DataCurve resample(int offset, int length, int stability);

	void shift(int newOffset, int newSize, int stability);

	DataCurve divide(DataCurve curve);

	DataCurve multiplyScalar(double v);

	DataCurve scale(double factor);

	DataCurve addCurve(DataCurve curve);

	DataCurve correlate(double[] values);

	void setScalar(double v);

	public DataCurve multiplyCurve(DataCurve curve);

	public double getVariance();

	double getSum();

	double getMax();

	public DataCurve dilate(int times);

	public DataCurve medianFilter(int width);

	double valueAt(int i);

	void fillInterval(double value, IndexRange indexRange);

	public DataCurve copy();

	double getMean();

	public DataCurve abs();

	public DataCurve erode(int times);

	/**
	 * @param width
	 * @param startIndex
	 * @return
	 */
	public DataCurve medianFilterWithEdges(int width, int startIndex);

}
