/*
 * Static helpers for double signal arrays: element-wise arithmetic, range sums, means and
 * variances, correlation, min/max dilation and erosion, median filtering, and peak finding with
 * linear interpolation. Methods add, multiply, scale, interpolate and interpolateBetweenPeaks
 * write into the array they are given, while the others build new arrays. medianFilterWithEdges
 * takes the result of medianFilterEdge and fills its edges. medianFilterEdge keeps one sorted
 * window, which replaceSortedValue and bubbleIntoPlace update in place as it slides.
 */
package eu.alvavan.common.spectrum;

import java.util.Arrays;

/**
 * Math functions working on double[]-array objects.
 */
public class ArrayMath {

	/**
	 * Allocates a new array, so the input stays unchanged; a null input yields null rather than an
	 * exception.
	 */
	public static double[] abs(double[] list) {
		if (list == null) {
			return null;
		}
		double[] result = new double[list.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = Math.abs(list[i]);
		}
		return result;
	}

	/**
	 * Sums element-wise into thisCurve itself and returns that same array, so a caller needing the
	 * original must copy it first.
	 */
	public static double[] add(double[] thisCurve, double[] other) {
		if (thisCurve.length != other.length) {
			throw new IllegalArgumentException(
					"other curve must have the same length as this curve!");
		}
		for (int i = 0; i < thisCurve.length; i++) {
			thisCurve[i] += other[i];
		}
		return thisCurve;
	}

	/**
	 * Averages the half-open range [startIndex, endIndex); the check rejects empty ranges, so the
	 * divisor is at least one.
	 */
	public static double mean(double[] list, int startIndex, int endIndex) {
		checkStartLessThanEnd(startIndex, endIndex);

		double sum = sum(list, startIndex, endIndex);
		return sum / (endIndex - startIndex);
	}

	/**
	 * The check runs before summing, so an empty range throws here although sumInts alone would
	 * return 0.
	 */
	public static double meanInts(int[] list, int startIndex, int endIndex) {
		checkStartLessThanEnd(startIndex, endIndex);

		double sum = sumInts(list, startIndex, endIndex);
		return sum / (endIndex - startIndex);
	}

	private static void checkStartLessThanEnd(int startIndex, int endIndex) {
		if (endIndex <= startIndex) {
			throw new IllegalArgumentException("startIndex=" + startIndex
					+ ", endIndex=" + endIndex
					+ " - endIndex must be <= startIndex");
		}
	}

	/**
	 * correlate array y with x.
	 *
	 * @return resulting curve with length <code>y.length-x.length+1</code>
	 */
	public static double[] correlate(double[] x, double[] y) {
		// One output per placement of x inside y; for x of length 2 and y of length 5 this gives 4
		// values.
		int resultArraySize = y.length - x.length + 1;
		if (resultArraySize < 1) {
			throw new IllegalArgumentException(
					"array 1 must be longer than array 2");
		}
		double[] result = new double[resultArraySize];
		for (int i = 0; i < resultArraySize; i++) {
			result[i] = correlateAt(x, y, i);
		}
		return result;
	}

	public static double correlateAt(double[] x, double[] y, int offset) {
		double sum = 0.0;
		for (int i = 0; i < x.length; i++) {
			// x is read back to front; for x=[1,2], y=[3,4,5] and offset 0 the result is
			// 3*2+4*1=10.
			sum += y[i + offset] * x[x.length - i - 1];
		}
		return sum;
	}

	/**
	 * Each pass replaces every element with the maximum of itself and its neighbours, so peaks
	 * widen by one position per side per pass; times 0 returns a plain copy.
	 */
	public static double[] dilate(double[] list, int times) {
		if (times < 0) {
			throw new IllegalArgumentException();
		}
		double[] result = new double[list.length];
		System.arraycopy(list, 0, result, 0, list.length);
		for (int dilates = 0; dilates < times; dilates++) {
			// lastItem keeps the left neighbour's value from before this pass, because that slot
			// is already overwritten; [0,5,0,0] becomes [5,5,5,0] after one pass. With times above
			// zero the array needs at least two elements.
			double lastItem = result[0];
			result[0] = Math.max(result[0], result[1]);
			for (int j = 1; j <= result.length - 2; j++) {
				double currentItem = result[j];
				double newItem = Math.max(lastItem,
						Math.max(currentItem, result[j + 1]));
				lastItem = result[j];
				result[j] = newItem;
			}
			result[result.length - 1] = Math.max(lastItem,
					result[result.length - 1]);
		}
		return result;
	}

	/**
	 * Mirror of dilate using the minimum, so each pass widens valleys and shrinks peaks by one
	 * position per side.
	 */
	public static double[] erode(double[] list, int times) {
		if (times < 0) {
			throw new IllegalArgumentException();
		}
		double[] result = new double[list.length];
		System.arraycopy(list, 0, result, 0, list.length);
		for (int erodes = 0; erodes < times; erodes++) {
			double lastItem = result[0];
			result[0] = Math.min(result[0], result[1]);
			for (int j = 1; j <= result.length - 2; j++) {
				double currentItem = result[j];
				double newItem = Math.min(lastItem,
						Math.min(currentItem, result[j + 1]));
				lastItem = result[j];
				result[j] = newItem;
			}
			result[result.length - 1] = Math.min(lastItem,
					result[result.length - 1]);
		}
		return result;
	}

	/**
	 * Compares absolute values and keeps the first index on ties; null or empty input returns -1.
	 */
	public static int indexOfMaxAbs(double[] list) {
		if (list == null) {
			return -1;
		}
		int maxIndex = -1;
		double lastMaxValue = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < list.length; i++) {
			double currentValue = Math.abs(list[i]);
			if (currentValue > lastMaxValue) {
				lastMaxValue = currentValue;
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	/**
	 * Strict greater-than keeps the first of equal maxima; NaN never wins, so an empty or all-NaN
	 * array returns -1.
	 */
	public static int indexOfMax(double[] list) {
		if (list == null) {
			return -1;
		}
		int maxIndex = -1;
		double maxValue = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < list.length; i++) {
			if (list[i] > maxValue) {
				maxValue = list[i];
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	/**
	 * Falls back to negative infinity when indexOfMax finds no index: null, empty or all-NaN
	 * input.
	 */
	public static double max(double[] list) {
		int maxIndex = indexOfMax(list);
		if (maxIndex >= 0) {
			return list[maxIndex];
		} else {
			return Double.NEGATIVE_INFINITY;
		}
	}

	/**
	 * An empty array returns Integer.MIN_VALUE.
	 */
	public static int maxInt(int[] list) {
		int max = Integer.MIN_VALUE;
		for (int value : list) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	/**
	 * Takes the median of full windows only, so the output is filterWidth-1 shorter than the
	 * input; width 3 on 5 samples yields 3 values.
	 */
	public static double[] medianFilter(double[] signal, int filterWidth) {
		if (filterWidth % 2 != 1) {
			throw new IllegalArgumentException("filterWidth must be odd");
		}
		if (filterWidth <= 0) {
			throw new IllegalArgumentException();
		}
		int channelOffset = filterWidth / 2;
		double[] result = new double[signal.length - 2 * channelOffset];
		for (int i = channelOffset; i < signal.length - channelOffset; i++) {
			double[] filterWindow = Arrays.copyOfRange(signal, i
					- channelOffset, i + channelOffset + 1);
			Arrays.sort(filterWindow);
			result[i - channelOffset] = filterWindow[channelOffset];
		}
		return result;
	}

	/**
	 * like {@link #medianFilter(double[], int)}, but uses all input values
	 * possible, taking smaller filter widths on the edges of the signal.
	 *
	 * @param startIndex
	 * will allow filter windows starting now, but output array will
	 * still start at index 0
	 */
	public static double[] medianFilterWithEdges(double[] signal, int width,
			int startIndex) {
		// medianFilterEdge leaves the first and last channelOffset-startIndex entries at zero; the
		// two loops below fill them from narrower windows anchored at the signal start and end.
		int channelOffset = width / 2;
		double[] result = medianFilterEdge(signal, width, startIndex);
		// add start
		for (int i = startIndex; i < channelOffset; i++) {
			// The width grows as 2i+1, so centre index i is the median; for width 5 and startIndex
			// 0, result[0] is signal[0] and result[1] is the median of signal[0..2].
			int currentWidth = i * 2 + 1;
			double[] filterWindow = Arrays.copyOfRange(signal, 0, currentWidth);
			Arrays.sort(filterWindow);
			result[i - startIndex] = filterWindow[i];
		}

		// add end
		for (int i = startIndex; i < channelOffset; i++) {
			int currentWidth = i * 2 + 1;
			// Uses signal.length as the signal end, so the window always covers the
			// last currentWidth samples.
			double[] filterWindow = Arrays.copyOfRange(signal, signal.length
					- currentWidth, signal.length);
			Arrays.sort(filterWindow);
			// Mirrors the start loop from the back: with startIndex 0, i=0 writes the last entry
			// and i=1 the one before it.
			result[result.length + startIndex - i - 1] = filterWindow[i];
		}
		return result;
	}

	/**
	 * @param startIndex
	 * will allow filter windows starting now, but output array will
	 * still start at index 0
	 * @return median filtered signal with length signal.length-2*startIndex
	 */
	public static double[] medianFilterEdge(double[] signal, int width,
			int startIndex) {
		// Output index is i-startIndex, so for width 5, startIndex 0 and 10 samples, entries 2 to
		// 7 are filled and entries 0, 1, 8 and 9 stay zero.
		if (width % 2 != 1) {
			throw new IllegalArgumentException("filterWidth must be odd");
		}
		if (width <= 0) {
			throw new IllegalArgumentException();
		}
		int channelOffset = width / 2;
		if (startIndex < 0 || startIndex > channelOffset) {
			throw new IllegalArgumentException();
		}
		if (signal.length - (startIndex * 2) < 0) {
			throw new IllegalArgumentException();
		}
		double[] result = new double[signal.length - startIndex * 2];
		// A signal shorter than the window returns this all-zero array.
		if (signal.length < width) {
			return result;
		}
		double[] filterWindow = Arrays.copyOfRange(signal, 0, width);
		Arrays.sort(filterWindow);
		// Stops one short of the last centre because the replacement would read
		// signal[i+channelOffset+1] past the end; the final median is stored after the loop.
		for (int i = channelOffset; i < signal.length - channelOffset - 1; i++) {
			result[i - startIndex] = filterWindow[channelOffset];
			replaceSortedValue(filterWindow, signal[i - channelOffset],
					signal[i + channelOffset + 1]);
		}
		result[signal.length - channelOffset - startIndex - 1] = filterWindow[channelOffset];
		return result;
	}

	/**
	 * Finds the outgoing value by binary search with exact equality, which works because every
	 * window value is copied unchanged from the signal. Among duplicates any matching slot may be
	 * replaced, since they are equal. A value that is not found throws.
	 */
	private static void replaceSortedValue(double[] filterWindow,
			double oldValue, double newValue) {
		int offset = 0;
		int maxOffset = filterWindow.length - 1;
		int index = (offset + maxOffset) / 2;
		// binary search for the old value in the sorted window
		while (filterWindow[index] != oldValue) {
			if (offset >= maxOffset) {
				throw new IllegalArgumentException("value not in array");
			}
			if (filterWindow[index] > oldValue) {
				maxOffset = index - 1;
			} else {
				offset = index + 1;
			}
			index = (offset + maxOffset) / 2;
		}
		filterWindow[index] = newValue;
		bubbleIntoPlace(filterWindow, index);
	}

	/**
	 * Moves the changed element left while it is smaller than its left neighbour, then right while
	 * it is larger than its right neighbour. Since the rest of the window is already sorted, this
	 * restores full order.
	 */
	static void bubbleIntoPlace(double[] filterWindow, int index) {
		while (index > 0) {
			if (filterWindow[index] < filterWindow[index - 1]) {
				double tmp = filterWindow[index - 1];
				filterWindow[index - 1] = filterWindow[index];
				filterWindow[index] = tmp;
				index--;
			} else {
				break;
			}
		}
		while (index < filterWindow.length - 1) {
			if (filterWindow[index] > filterWindow[index + 1]) {
				double tmp = filterWindow[index + 1];
				filterWindow[index + 1] = filterWindow[index];
				filterWindow[index] = tmp;
				index++;
			} else {
				break;
			}
		}
	}

	/**
	 * Uses a half-open range; equal start and end return 0 instead of throwing.
	 */
	public static double sum(double[] list, int startIndex, int endIndex) {
		checkStartNotAfterEnd(startIndex, endIndex);

		double sum = 0;
		for (int i = startIndex; i < endIndex; i++) {
			sum += list[i];
		}
		return sum;
	}

	/**
	 * Accumulates in a long, so sums of many large ints do not wrap.
	 */
	public static long sumInts(int[] list, int startIndex, int endIndex) {
		checkStartNotAfterEnd(startIndex, endIndex);

		long sum = 0;
		for (int i = startIndex; i < endIndex; i++) {
			sum += list[i];
		}
		return sum;
	}

	private static void checkStartNotAfterEnd(int startIndex, int endIndex) {
		if (endIndex < startIndex) {
			throw new IllegalArgumentException("startIndex=" + startIndex
					+ ", endIndex=" + endIndex
					+ " - endIndex must be < startIndex");
		}
	}

	/**
	 * Population variance: divides by the element count, not count minus one; for 1, 2, 3 the mean
	 * is 2 and the result is 2/3.
	 */
	public static double variance(double[] list, int start, int end) {
		double mean = mean(list, start, end);
		return varianceWithMean(list, start, end, mean);
	}

	/**
	 * Does not check the range; an empty range computes 0/0, which is NaN.
	 */
	public static double varianceWithMean(double[] list, int start, int end,
			double mean) {
		double sum = 0.0;
		for (int i = start; i < end; i++) {
			double x = list[i] - mean;
			sum += x * x;
		}
		return sum / (end - start);
	}

	/**
	 * Uses plain IEEE division, so a zero in y yields an infinity or NaN rather than an exception.
	 */
	public static double[] divide(double[] x, double[] y) {
		if (x.length != y.length) {
			throw new IllegalArgumentException();
		}
		double[] result = new double[x.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = x[i] / y[i];
		}
		return result;
	}

	/**
	 * Overwrites only the points strictly between the two indices and keeps both endpoints. With
	 * signal[2]=1 and signal[5]=4 the step is 1, so indices 3 and 4 become 2 and 3.
	 */
	public static void interpolate(double[] signal, int startIndex, int endIndex) {
		if (signal == null || startIndex >= endIndex) {
			return;
		}
		int scale = endIndex - startIndex;
		double startValue = signal[startIndex];
		double endValue = signal[endIndex];
		double inc = (endValue - startValue) / scale;
		for (int i = 1; i < scale; i++) {
			signal[startIndex + i] = startValue + i * inc;
		}
	}

	public static double sumOfSquares(double[] signal, int startIndex,
	                                  int endIndex) {
		if (endIndex <= startIndex) {
			return 0;
		}
		double s = 0;
		double c = 0;
		// Seeds the sum with the first square; c carries the rounding error lost in each later
		// addition.
		s = signal[startIndex] * signal[startIndex];
		// Kahan summation for better floating point precision
		for (int i = startIndex + 1; i < endIndex; i++) {
			double y = signal[i] * signal[i] - c;
			double t = s + y;
			c = (t - s) - y;
			s = t;
		}
		return s;
	}

	/**
	 * Joins consecutive strict local maxima with straight lines, giving an upper envelope. An edge
	 * counts as a peak when it is higher than its single neighbour; plateaus never count as peaks.
	 */
	public static void interpolateBetweenPeaks(double[] floatingPointArray) {
		if (floatingPointArray.length < 2) {
			return;
		}
		int lastPeakIndex = -1;
		if (floatingPointArray[0] > floatingPointArray[1]) {
			lastPeakIndex = 0;
		}
		for (int i = 1; i < floatingPointArray.length - 1; i++) {
			if (floatingPointArray[i] > floatingPointArray[i - 1]
					&& floatingPointArray[i] > floatingPointArray[i + 1]) {
				// Interpolation only changes indices before i and keeps i itself, so later peak
				// tests still see original values.
				if (lastPeakIndex >= 0) {
					interpolate(floatingPointArray, lastPeakIndex, i);
				}
				lastPeakIndex = i;
			}
		}
		// The last element closes a final segment only if it rises above its neighbour and an
		// earlier peak exists.
		if (floatingPointArray[floatingPointArray.length - 1] > floatingPointArray[floatingPointArray.length - 2]
				&& lastPeakIndex >= 0) {
			interpolate(floatingPointArray, lastPeakIndex,
					floatingPointArray.length - 1);
		}
	}

	/**
	 * find peak values in an array
	 *
	 * @param signal must be at least of length 3, otherwise null is returned.
	 * @param peakIndex can be null. is used to return the indices of
	 * corresponding peak values.
	 * @return array holding the peak values, one entry per peak
	 */
	public static double[] findPeaks(double[] signal, int[] peakIndex) {
		// Uses the same peak rule as interpolateBetweenPeaks; for [1,3,2,2,5] the peaks are 3 at
		// index 1 and 5 at index 4.
		if (signal == null || signal.length < 3) {
			return null;
		}
		// The count is unknown in advance, so peakIndex must match the signal length; entries past
		// the count are left untouched.
		if (peakIndex != null && peakIndex.length != signal.length) {
			throw new IllegalArgumentException("wrong index array length "
					+ peakIndex.length);
		}
		double[] result = new double[signal.length];
		int peaks = 0;
		if (signal[0] > signal[1]) {
			result[peaks] = signal[0];
			if (peakIndex != null) {
				peakIndex[peaks] = 0;
			}
			peaks++;
		}
		for (int i = 1; i < signal.length - 1; i++) {
			if (signal[i] > signal[i - 1] && signal[i] > signal[i + 1]) {
				result[peaks] = signal[i];
				if (peakIndex != null) {
					peakIndex[peaks] = i;
				}
				peaks++;
			}
		}
		if (signal[signal.length - 1] > signal[signal.length - 2]) {
			result[peaks] = signal[signal.length - 1];
			if (peakIndex != null) {
				peakIndex[peaks] = signal.length - 1;
			}
			peaks++;
		}
		return Arrays.copyOf(result, peaks);
	}

	/**
	 * Multiplies into thisCurve in place and returns it, like add.
	 */
	public static double[] multiply(double[] thisCurve, double[] other) {
		if (thisCurve.length != other.length) {
			throw new IllegalArgumentException(
					"other curve must have the same length as this curve!");
		}
		for (int i = 0; i < thisCurve.length; i++) {
			thisCurve[i] *= other[i];
		}
		return thisCurve;
	}

	/**
	 * Scales the given array in place and returns that same array.
	 */
	public static double[] scale(double[] list, double factor) {
		for (int i = 0; i < list.length; i++) {
			list[i] *= factor;
		}
		return list;
	}

}
