package eu.alvavan.common.spectrum;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * represents a half-open range of indexes.
 */
public class IndexRange implements Comparable {
    /**
     * Logger used to report a negative start in the int constructor.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * the first element in the range.
     */
    private int start;

    /**
     * The exclusive end of the range.
     */
    private int end;

    /**
     * create an independent copy of this object.
     *
     * @return the independent clone of this instance.
     */
    @Override
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    public Object clone() {
        return copy();
    }

    /**
     * compare the start indexes of two ranges.
     */
    @Override
    public int compareTo(final Object obj) {
        final IndexRange range = (IndexRange) obj;
        return compareStart(range);
    }

    /**
     * create an independent instance of an IndexRange.
     *
     * @param xstart             first coordinate
     * @param xend               last coordinate
     * @param frequencyResolution converts coordinates to indexes
     *
     * @throws IllegalArgumentException if the start of the range is negative, or the start is beyond the end.
     */
    public IndexRange(final double xstart, final double xend, final double frequencyResolution) {
        super();
        // The start is rounded to the nearest index, while the end is truncated and then made
        // exclusive by adding one; for example 1.6 to 3.7 at a resolution of 1 gives [2,4[.
        this.start = (int) Math.round(xstart / frequencyResolution);

        if (this.start < 0) {
            throw new IllegalArgumentException();
        }

        this.end = (int) (xend / frequencyResolution) + 1;

        if (this.start > this.end) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * @param startingIndex the first index in this range; a negative value is logged and replaced by 0
     * @param endingIndex   the exclusive end of this range
     * @throws IllegalArgumentException if the start is beyond the end.
     */
    public IndexRange(int startingIndex, final int endingIndex) {
        super();

        // Unlike the coordinate constructor, a negative start here is clamped to 0 instead of
        // throwing.
        if (startingIndex < 0) {
            log.error("startingIndex is an illegal argument {}", startingIndex);
            startingIndex = 0;
        }

        this.start = startingIndex;
        this.end = endingIndex;

        if (startingIndex > endingIndex) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Obtain an indepedent copy of this index range.
     *
     * @return the copy.
     */
    public IndexRange copy() {
        return new IndexRange(this.start, this.end);
    }

    /**
     * Determine if the specified index is indexed inside this range. Size 0 ranges do not contain anything.
     *
     * @param index the index to lookup.
     * @return true of the index is found within this range.
     */
    public boolean contains(final int index) {
        return index >= start && index < end;
    }

    /**
     * @return the first index in the range.
     */
    public int getStart() {
        return this.start;
    }

    /**
     * @return the size of the range.
     */
    public int getLength() {
        return end - start;
    }

    /**
     * Two ranges overlap only if they share at least one index; ranges that merely touch, such as
     * [0,3[ and [3,5[, do not overlap.
     */
    public boolean overlaps(final IndexRange r) {
        return r.end > start && r.start < end;
    }

    /**
     * @return the exclusive end of the range.
     */
    public int getEnd() {
        return this.end;
    }

    /**
     * calculate the intersection of this range with the specified range.
     *
     * @param other the range to intersect with
     * @return the range of all indexes contained in both this one as well as the other range, or null of there is none.
     */
    public IndexRange intersect(final IndexRange other) {
        if (!overlaps(other)) {
            return null;
        }

        return new IndexRange(
            Math.max(start, other.start),
            Math.min(end, other.end)
        );
    }

    /**
     * increments the start, and end positions by offset.
     *
     * @param offset the amount to shift the indexes by
     */
    public void shift(final int offset) {
        // No bounds check is made, so a negative offset can move start below 0, which the
        // constructors would not allow.
        this.start += offset;
        this.end += offset;
    }

    @Override
    public String toString() {
        return "[" + this.start + "," + this.end + "[";
    }

    /**
     * return the string representation of this range, with all parts multiplied by a scaler. This is useful when indexes are also used as a coordinate space.
     *
     * @param scaler the factor applied to start and end
     * @return this range pretty printed
     */
    public String formatScaled(final double scaler) {
        final DecimalFormat format = new DecimalFormat("0.###");
        return "[" + format.format(start * scaler) + ", " + format.format(end * scaler) + "[";
    }

    /**
     * compare the start of this range with the start of another one.
     *
     * @param other the range to compare with
     * @return -1, 0 or 1 if this range starts before, at or after the other one
     */
    public int compareStart(final IndexRange other) {
        // Only the starts are compared, so ranges with the same start but different ends compare
        // as equal.
        if (start < other.getStart()) {
            return -1;
        }

        if (start > other.getStart()) {
            return +1;
        }

        return 0;
    }
}
