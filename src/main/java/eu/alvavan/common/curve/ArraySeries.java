/*
 * Holds a sampled series as a copy of a double array plus an integer offset and a step delta,
 * which it writes through inherited offset and delta fields. A null array acts as an empty series:
 * length is 0, copies and fills do nothing, and shift allocates a fresh array. Most transforms
 * return a new series. addCurve, multiplyScalar and multiplyCurve return this instead. scale and
 * multiply copy first and then call those, so the receiver is left unchanged. Binary operations
 * first check that offset and delta match exactly, and addCurve also checks length.
 */
package eu.alvavan.common.curve;

import java.util.Arrays;

import eu.alvavan.common.spectrum.ArrayMath;
import eu.alvavan.common.spectrum.IndexRange;
import org.apache.commons.math3.stat.StatUtils;

public class ArraySeries extends AbstractCurve implements DataCurve {
    /**
     * Null means no data; setLength(0) sets it back to null.
     */
    private double[] values;

    @Override
    public Object clone() {
        // Returns an independent copy, so the clone never shares its array with this series.
        return this.copy();
    }

    public ArraySeries(double[] values, int offset, double delta) {
        // Clones the caller's array, so later changes to the argument do not reach this series.
        this.values = values != null ? values.clone() : null;
        this.offset = offset;
        this.delta = delta;
    }

    @Override
    public DataCurve abs() {
        return new ArraySeries(
            ArrayMath.abs(values), getOffset(), getDelta());
    }

    @Override
    public DataCurve addCurve(DataCurve curve) {
        if (!isCompatible(curve)) {
            throw new IllegalArgumentException("incompatible curves");
        }
        // isCompatible above has already required equal length, offset and delta, so the two
        // arrays line up index by index.
        ArrayMath.add(values, curve.getValues());
        return this;
    }

    @Override
    public DataCurve copy() {
        double[] nval = null;
        if (values != null) {
            nval = new double[getLength()];
            System.arraycopy(values, 0, nval, 0, nval.length);
        }
        return new ArraySeries(nval, offset, delta);
    }

    @Override
    public DataCurve correlate(double[] values) {
        final double[] correlation = ArrayMath.correlate(values, this.values);
        // The result's offset grows by half the other array's length, rounded down; a 7-value
        // array adds 3.
        return new ArraySeries(correlation, this.offset + (values.length / 2), delta);
    }

    public void setValues(double[] values) {
        if (values == null) {
            throw new IllegalArgumentException();
        }
        // A series with no data ignores new values rather than taking on their length.
        if (this.values == null) {
            return;
        }
        // Never resizes: a longer argument is cut to this length, and a shorter one leaves the
        // tail values unchanged.
        int length = Math.min(values.length, this.values.length);
        System.arraycopy(values, 0, this.values, 0, length);
    }

    // copies up to count values (all if -1) into buffer and returns how many were copied
    @Override
    public int copyTo(double[] buffer, int startIndex, int bufferOffset, int count) {
        if (buffer == null) {
            throw new IllegalArgumentException();
        }
        if (this.values == null) {
            return 0;
        }
        // Clamps to what remains in both the source and the buffer. For example, 10 values,
        // startIndex 4, a buffer of 8 and bufferOffset 5 give min(6, 3) = 3.
        int length = Math.min(this.values.length - startIndex, buffer.length - bufferOffset);
        if (count != -1) {
            length = Math.min(count, length);
        }
        // Returns 0 instead of copying when the window is empty, including when a start or offset
        // lies past the end.
        if (length < 1) {
            return 0;
        }
        System.arraycopy(this.values, startIndex, buffer, bufferOffset, length);
        return length;
    }

    @Override
    public DataCurve dilate(int times) {
        double[] result = ArrayMath.dilate(values, times);
        return new ArraySeries(result, offset, delta);
    }

    @Override
    public DataCurve divide(DataCurve curve) {
        // Offset and delta must match exactly, but lengths are not compared here.
        if (curve.getOffset() != this.getOffset()) {
            throw new IllegalArgumentException();
        }
        if (curve.getDelta() != this.getDelta()) {
            throw new IllegalArgumentException();
        }
        double[] resval = ArrayMath.divide(
            this.values, ((ArraySeries) curve).values);
        return new ArraySeries(resval, offset, delta);
    }

    @Override
    public DataCurve erode(int times) {
        double[] resval = ArrayMath.erode(values, times);
        return new ArraySeries(resval, offset, delta);
    }

    @Override
    public int getLength() {
        return values != null ? values.length : 0;
    }

    @Override
    public double valueAt(int index) {
        // Also throws for an empty series, so callers can rely on the range check before reading.
        if (values == null || index < 0 || index >= values.length) {
            throw new IndexOutOfBoundsException();
        }
        return values[index];
    }

    @Override
    public double[] getValues() {
        // Returns the live array, not a copy, so writes through it change this series.
        return values;
    }

    @Override
    public int indexOfMaxAbs() {
        return ArrayMath.indexOfMaxAbs(values);
    }

    @Override
    public int indexOfMax() {
        return ArrayMath.indexOfMax(values);
    }

    @Override
    public double getMax() {
        return ArrayMath.max(values);
    }

    @Override
    public double getSum() {
        return StatUtils.sum(values);
    }

    public boolean isCompatible(DataCurve curve) {
        return this.getLength() == curve.getLength()
            && this.getOffset() == curve.getOffset()
            && this.getDelta() == curve.getDelta();
    }

    @Override
    public double getMean() {
        return meanRange(0, values.length);
    }

    public double meanRange(int left, int right) {
        // Divides by the width right - left, with the end excluded as in sumRange.
        return sumRange(left, right) / (right - left);
    }

    @Override
    public DataCurve medianFilter(int width) {
        if (values == null) {
            return null;
        }
        double[] result = ArrayMath.medianFilter(values, width);
        // The offset moves right by width / 2 with integer division; for example, width 5 adds 2.
        return new ArraySeries(result, offset + width / 2, delta);
    }

    @Override
    public DataCurve medianFilterWithEdges(int width, int startIndex) {
        if (values == null) {
            return null;
        }
        double[] result = ArrayMath.medianFilterWithEdges(values, width, startIndex);
        // The offset moves right by startIndex, not by width.
        return new ArraySeries(result, offset + startIndex, delta);
    }

    @Override
    public DataCurve scale(double value) {
        // Works on a copy, so the original keeps its values; multiplyScalar by contrast changes
        // this series itself.
        return this.copy().multiplyScalar(value);
    }

    @Override
    public DataCurve multiply(DataCurve curve) {
        return this.copy().multiplyCurve(curve);
    }

    @Override
    public DataCurve multiplyScalar(double value) {
        ArrayMath.scale(values, value);
        return this;
    }

    @Override
    public DataCurve multiplyCurve(DataCurve curve) {
        // Only offset and delta are checked here, not length, unlike isCompatible.
        if (!hasSameOffsets(curve)) {
            throw new IllegalArgumentException();
        }
        ArrayMath.multiply(values, curve.getValues());
        return this;
    }

    private boolean hasSameOffsets(DataCurve curve) {
        return this.offset == curve.getOffset()
            && this.delta == curve.getDelta();
    }

    // multiplies the target entries in place by the matching values
    @Override
    public void multiplyInto(double[] target, int fromIndex, int offset, int limit) {
        if (target == null) {
            throw new IllegalArgumentException();
        }
        if (values == null) {
            return;
        }
        // Uses the same clamping as copyTo: it stops at the end of either array and at limit
        // unless limit is -1.
        int length = Math.min(values.length - fromIndex, target.length - offset);
        if (limit != -1) {
            length = Math.min(limit, length);
        }
        if (length < 1) {
            return;
        }
        for (int i = 0; i < length; i++) {
            target[offset + i] *= values[fromIndex + i];
        }
    }

    @Override
    public DataCurve resample(int offset, int length, int stability) {
        // Shifts a copy, so this series keeps its own window.
        DataCurve nval = copy();
        nval.shift(offset, length, stability);
        return nval;
    }

    // moves the window to newOffset/newSize; uncovered edges get the mean of the
    // nearest 'stability' values (or 0 when stability is 0)
    @Override
    public void shift(int newOffset, int newSize, int stability) {
        // With no data, the new window is simply zero-filled and the stability and size checks are
        // skipped.
        if (this.values == null) {
            this.offset = newOffset;
            this.values = new double[newSize];
            return;
        }
        if (stability < 0) {
            throw new IllegalArgumentException();
        }
        if (newSize <= 0) {
            throw new IllegalArgumentException();
        }
        // o is where the new window starts, relative to the old one. start and end bound the old
        // values that overlap it.
        int o = newOffset - this.offset;
        int start = Math.max(0, o);
        int end = Math.min(this.values.length, o + newSize);
        double[] nval = new double[newSize];
        // No overlap at all: the new window stays all zeros.
        if (start >= values.length || end < 0) {
            this.offset = newOffset;
            this.values = nval;
            return;
        }
        // param is how many leading slots lie before the old data. Example: 5 values at offset 10
        // shifted to offset 8 with size 5 gives o = -2, start 0, end 3 and param 2, so old values
        // 0 to 2 land in slots 2 to 4.
        final int param = Math.max(-o, 0);
        System.arraycopy(this.values, start, nval, param, end - start);
        double lval = 0.0, rval = 0.0;
        if (stability > 0 && this.values.length > 0) {
            // The left fill is the mean of up to stability values from the first copied one; fewer
            // are used when the array is shorter.
            final int stop = Math.min(start + stability, this.values.length);
            double sum = 0;
            for (int i = start; i < stop; i++) {
                sum += this.values[i];
            }
            lval = sum / (stop - start);
        }
        for (int i = 0; i < param; i++) {
            nval[i] = lval;
        }
        if (stability > 0 && this.values.length > 0) {
            // The right fill is the mean of up to stability values ending at the last copied one.
            final int from = Math.max(end - stability, 0);
            double sum = 0;
            for (int i = from; i < end; i++) {
                sum += this.values[i];
            }
            rval = sum / (end - from);
        }
        // Fills from just past the copied block to the end of the new window.
        for (int i = param + end - start; i < nval.length; i++) {
            nval[i] = rval;
        }
        this.offset = newOffset;
        this.values = nval;
    }

    public void setLength(int newLength) {
        if (newLength < 0) {
            throw new IllegalArgumentException("newLength must be >= 0");
        }
        if (newLength == 0) {
            values = null;
            return;
        }
        if (values == null) {
            values = new double[newLength];
        } else {
            // Arrays.copyOf cuts the array or pads it with zeros, keeping the leading values.
            values = Arrays.copyOf(values, newLength);
        }
    }

    @Override
    public void setAt(int index, double value) {
        values[index] = value;
    }

    @Override
    public void setScalar(double value) {
        if (this.values == null) {
            return;
        }
        Arrays.fill(this.values, value);
    }

    @Override
    public void fillInterval(double value, IndexRange range) {
        if (this.values == null || values.length == 0) {
            return;
        }
        // Clips the range to the valid indexes; a null intersection leaves the values untouched.
        range = range.intersect(new IndexRange(0, values.length));
        if (range != null) {
            // Arrays.fill treats the end as exclusive.
            Arrays.fill(values, range.getStart(), range.getEnd(), value);
        }
    }

    public double sumRange(int start, int end) {
        // StatUtils takes a begin index and a length, so the end index is turned into end - start.
        return StatUtils.sum(values, start, end - start);
    }

    public double varianceRange(int start, int end) {
        return ArrayMath.variance(values, start, end);
    }

    @Override
    public double getVariance() {
        return varianceRange(0, values.length);
    }
}
