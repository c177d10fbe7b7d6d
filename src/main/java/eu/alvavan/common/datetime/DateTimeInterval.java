package eu.alvavan.common.datetime;

/**
 * A range of date-times from min to max.
 */
public class DateTimeInterval<T> {

    private final T min;
    private final T max;

    public DateTimeInterval(T min, T max) {
        this.min = min;
        this.max = max;
    }

    public T getMin() {
        return min;
    }

    public T getMax() {
        return max;
    }
}
