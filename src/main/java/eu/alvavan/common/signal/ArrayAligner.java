package eu.alvavan.common.signal;

import eu.alvavan.common.spectrum.ArrayMath;

public class ArrayAligner {

	/**
	 * Given two differently shifted time slices and an offset between them, the return slices are
	 * copies of the time slices, aligned to each other.
	 * 
	 * @param t1
	 *        first time slice
	 * @param t2
	 *        second time slice
	 * @param offset
	 *        Offset between t1 and t2.
	 * @return The two new slices.
	 */
	public int[][] alignArrays(int[] t1, int[] t2, int offset) {
		// The first 25 samples of each slice are always skipped.
		final int border = 12 + 13;
		// Overlap is the shorter length minus the shift and the border, e.g. lengths 2000 and 2100
		// with offset 30 give 2000-30-25 = 1945.
		int overlapSize = Math.min(t1.length, t2.length) - Math.abs(offset) - border;
		// Rounds down to a multiple of 512, so 1945 becomes 1536; a negative overlap makes the
		// array allocation throw.
		overlapSize /= 512;
		overlapSize *= 512;
		int[] t1Trunc = new int[overlapSize];
		int[] t2Trunc = new int[overlapSize];

		// A negative offset means t1 starts later, so t1 is read from -offset past the border;
		// otherwise t2 is read from offset past the border.
		if (offset < 0) {
			System.arraycopy(t1, -offset + border, t1Trunc, 0, overlapSize);
			System.arraycopy(t2, border, t2Trunc, 0, overlapSize);
		} else {
			System.arraycopy(t1, border, t1Trunc, 0, overlapSize);
			System.arraycopy(t2, offset + border, t2Trunc, 0, overlapSize);
		}
		return new int[][] {
						t1Trunc,
						t2Trunc };
	}

	/**
	 * Drops the 25-sample border, then shifts one array by |offset| and fills the gaps with that
	 * array's rounded mean, so both outputs have length max(trimmed length) + |offset|.
	 */
	public int[][] padArrays(int[] t1, int[] t2, int offset) {

		// cut off the first few samples
		final int border = 12 + 13;

		int[] t1Trunc = new int[t1.length - border];
		int[] t2Trunc = new int[t2.length - border];

		System.arraycopy(t1, border, t1Trunc, 0, t1.length - border);
		System.arraycopy(t2, border, t2Trunc, 0, t2.length - border);

		// use the mean as padding value
		int m1 = (int) Math.round(ArrayMath.meanInts(t1Trunc, 0, t1Trunc.length));
		int m2 = (int) Math.round(ArrayMath.meanInts(t2Trunc, 0, t2Trunc.length));

		// pad the arrays so they become aligned
		int overlapSize = Math.max(t1Trunc.length, t2Trunc.length);
		int[] t1Out = new int[overlapSize + Math.abs(offset)];
		int[] t2Out = new int[overlapSize + Math.abs(offset)];

		// For a negative offset t2 is delayed by -offset and t1 is padded at the end; otherwise t1
		// is delayed and t2 is padded at the end.
		if (offset < 0) {
			System.arraycopy(t1Trunc, 0, t1Out, 0, t1Trunc.length);
			for (int i = t1Trunc.length; i < t1Out.length; ++i) {
				t1Out[i] = m1;
			}
			System.arraycopy(t2Trunc, 0, t2Out, -offset, t2Trunc.length);
			for (int i = 0; i < -offset; ++i) {
				t2Out[i] = m2;
			}
			for (int i = -offset + t2Trunc.length; i < t2Out.length; ++i) {
				t2Out[i] = m2;
			}
		} else {
			System.arraycopy(t1Trunc, 0, t1Out, offset, t1Trunc.length);
			for (int i = 0; i < offset; ++i) {
				t1Out[i] = m1;
			}
			for (int i = offset + t1Trunc.length; i < t1Out.length; ++i) {
				t1Out[i] = m1;
			}
			System.arraycopy(t2Trunc, 0, t2Out, 0, t2Trunc.length);
			for (int i = t2Trunc.length; i < t2Out.length; ++i) {
				t2Out[i] = m2;
			}
		}
		return new int[][] {
						t1Out,
						t2Out };
	}

}
