package eu.alvavan.common.curve;

import eu.alvavan.common.spectrum.IndexRange;

/**
 * Real-valued curve on the same delta and offset grid as CurveInfo.
 */
public interface DataCurve extends CurveInfo {

	double[] getValues();

	public DataCurve divide(DataCurve dividend);

	int getSize();

	int getBinCount();

	/**
	 * finds index of value
	 * 
	 * @param y
	 * @param xStart
	 * @param xEnd
	 * @param delta
	 * @return index
	 */
	int findIndex(double[] y, int xStart, int xEnd, int delta);

	void setAt(int index, double value);

	void copyFrom(double[] src, int srcPos, int destPos, int length);

	DataCurve resample(int n_new, int startIndex, int endIndex);

	void shift(int offset, int startIndex, int endIndex);

	DataCurve multiplyCurve(DataCurve curve);

	DataCurve multiplyScalar(double v);

	DataCurve scale(double factor);

	DataCurve addCurve(DataCurve curve);

	DataCurve addValues(double[] y);

	void setScalar(double v);

	public DataCurve subtract(DataCurve curve);

	public double getMax();

	double getMin();

	double getSum();

	public DataCurve resizeTo(int newLen);

	public DataCurve shiftValues(int delta);

	double valueAt(int i);

	void fillInterval(double value, IndexRange indexRange);

	public DataCurve reversed();

	double getMean();

	public DataCurve copy();

	public DataCurve take(int newLen);

	/**
	 * @param startIndex
	 * @param endIndex
	 * @return
	 */
	public DataCurve slice(int startIndex, int endIndex);

}
