package eu.alvavan.common.datetime;

import java.util.Date;

/**
 * The date and time handling that the generic code works through: the date, date-time and
 * time-of-day types, their int form in chunk data, display and arithmetic.
 *
 * @param <DA> the date (day) type
 * @param <DT> the date-time type
 * @param <TI> the time-of-day type
 */
public interface DateTimeType<DA, DT, TI> {

    /**
     * Day arithmetic.
     */
    interface Arithmetic<T> {
        T subtractDays(T value, int days);

        T subtractMonths(T value, int months);
    }

    /**
     * Date-time arithmetic and comparison.
     */
    interface ExtendedArithmetic<T> extends Arithmetic<T> {
        T addDays(T value, int days);

        /** Same as {@link #addDays}. */
        T plus(T value, int days);

        T addHours(T value, int hours);

        T addSeconds(T value, int seconds);

        T subtractMinutes(T value, int minutes);

        T subtractSeconds(T value, int seconds);

        T subtractYears(T value, int years);

        /** The time of the day value at the given index of a day batch: index days before start. */
        T computeMeasTime(T start, int index);

        int getYear(T value);

        int compare(T a, T b);

        boolean isAfter(T a, T b);

        boolean isBefore(T a, T b);
    }

    /**
     * Corrects the int form of date-times while they are decoded.
     */
    interface Strategy {
        /** The strategy that changes nothing. */
        Strategy NONE = new Strategy() {
            @Override
            public long correct(long seconds) {
                return seconds;
            }

            @Override
            public String getMessage() {
                return "";
            }
        };

        long correct(long seconds);

        /** @return what the strategy did, or an empty string */
        String getMessage();
    }

    /**
     * @param value a date-time or null
     * @return the int form of chunk data: seconds since 1970-01-01 00:00 UTC, 0 for null
     */
    int encode(DT value);

    /**
     * @param value the int form written by {@link #encode}
     * @return the date-time, corrected by the current strategy; null for 0
     */
    DT decode(int value);

    DT now();

    /** @return the current date as display text */
    String currentDate();

    DT parse(String text) throws DateTimeException;

    String toDisplayString(DT value);

    String toDisplayText(TI value);

    Date toDate(DT value);

    DA truncateToDay(DT value);

    /** @return the date-time of the given fields in UTC */
    DT ofDateTime(int year, int month, int day, int hour, int minute, int second);

    TI ofMinutes(int minutesOfDay);

    int toMinutes(TI value);

    /** @return the time of day 00:00 */
    TI zero();

    /** @return the whole seconds from {@code from} to {@code to} */
    int secondsBetween(DT from, DT to);

    Class<DT> getValueType();

    Class<TI> getTimeType();

    Strategy getStrategy();

    void setStrategy(GpsWeekRolloverCorrector strategy);

    Arithmetic<DA> getArithmetic();

    ExtendedArithmetic<DT> getExtendedArithmetic();
}
