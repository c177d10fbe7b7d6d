/*
 * Adapts java.util.Date to DateTimeType, so a single class serves as the date, date-time and
 * time-of-day type. Stored values are int seconds since 1970, with 0 for null. decode passes each
 * value through the current Strategy, which setStrategy can replace with a
 * GpsWeekRolloverCorrector. Day and minute helpers delegate to DateUtils and use the default time
 * zone, while ofDateTime builds its value in UTC. Both arithmetic getters return the same
 * DateArithmetic, which steps days, months and years through Calendar and adds hours, minutes and
 * seconds as milliseconds.
 */
package eu.alvavan.common.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The {@link DateTimeType} of {@link Date}: dates, date-times and times of day are all Dates.
 */
public class JavaDateType implements DateTimeType<Date, Date, Date> {

    public static final JavaDateType INSTANCE = new JavaDateType();

    /** The format of display strings, which {@link #parse} reads back. */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private final DateArithmetic arithmetic = new DateArithmetic();

    /**
     * Holds Strategy.NONE until setStrategy is called. Every decode on this instance uses it,
     * INSTANCE included.
     */
    private Strategy strategy = Strategy.NONE;

    @Override
    public int encode(Date value) {
        // Integer division drops the milliseconds. 0 stands for null in both directions.
        return value == null ? 0 : (int) (value.getTime() / 1000);
    }

    @Override
    public Date decode(int value) {
        // The correction runs on the seconds before they are widened to milliseconds. A 0 returns
        // null without reaching the strategy, so a corrector never counts it.
        return value == 0 ? null : new Date(strategy.correct(value) * 1000L);
    }

    @Override
    public Date now() {
        return new Date();
    }

    @Override
    public String currentDate() {
        // Today's date in the default zone and locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now());
    }

    @Override
    public Date parse(String text) throws DateTimeException {
        try {
            // The pattern carries no zone, so the text is read in the default zone.
            // DateFormat.parse may stop before the end of the text, so trailing characters do not
            // cause a DateTimeException.
            return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new DateTimeException("Not a date: " + text, e);
        }
    }

    @Override
    public String toDisplayString(Date value) {
        // Milliseconds are left out, so parse gives back the same Date only when the value lies on
        // a whole second.
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(value);
    }

    @Override
    public String toDisplayText(Date value) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(value);
    }

    @Override
    public Date toDate(Date value) {
        return value;
    }

    @Override
    public Date truncateToDay(Date value) {
        return DateUtils.startOfDay(value);
    }

    @Override
    public Date ofDateTime(int year, int month, int day, int hour, int minute, int second) {
        // Unlike the other methods, this one works in UTC. The month is 1-based and is shifted to
        // Calendar's 0-based months, so 1 means January. clear() leaves the milliseconds at 0.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTime();
    }

    @Override
    public Date ofMinutes(int minutesOfDay) {
        return DateUtils.toDate(minutesOfDay);
    }

    @Override
    public int toMinutes(Date value) {
        return DateUtils.toMinutes(value);
    }

    @Override
    public Date zero() {
        // Midnight of the epoch day in the default zone. This is instant 0 only when that zone's
        // offset is zero then.
        return ofMinutes(0);
    }

    @Override
    public int secondsBetween(Date from, Date to) {
        // Integer division truncates toward zero, and the result is negative when to lies before
        // from.
        return (int) ((to.getTime() - from.getTime()) / 1000);
    }

    @Override
    public Class<Date> getValueType() {
        return Date.class;
    }

    @Override
    public Class<Date> getTimeType() {
        return Date.class;
    }

    @Override
    public Strategy getStrategy() {
        return strategy;
    }

    @Override
    public void setStrategy(GpsWeekRolloverCorrector strategy) {
        // Only a GpsWeekRolloverCorrector is accepted, although getStrategy returns the general
        // Strategy type.
        this.strategy = strategy;
    }

    @Override
    public Arithmetic<Date> getArithmetic() {
        return arithmetic;
    }

    @Override
    public ExtendedArithmetic<Date> getExtendedArithmetic() {
        // Returns the same DateArithmetic as getArithmetic.
        return arithmetic;
    }

    private static class DateArithmetic implements ExtendedArithmetic<Date> {

        /**
         * Uses Calendar arithmetic in the default zone, so adding a month to the 31st clamps to
         * the last day of a shorter month.
         */
        private static Date add(Date value, int field, int amount) {
            Calendar c = Calendar.getInstance();
            c.setTime(value);
            c.add(field, amount);
            return c.getTime();
        }

        @Override
        public Date subtractDays(Date value, int days) {
            return add(value, Calendar.DAY_OF_MONTH, -days);
        }

        @Override
        public Date subtractMonths(Date value, int months) {
            return add(value, Calendar.MONTH, -months);
        }

        @Override
        public Date addDays(Date value, int days) {
            return add(value, Calendar.DAY_OF_MONTH, days);
        }

        @Override
        public Date plus(Date value, int days) {
            return addDays(value, days);
        }

        @Override
        public Date addHours(Date value, int hours) {
            // Hours are added as milliseconds, so across a daylight-saving change the wall clock
            // moves by one hour more or less than the amount.
            return new Date(value.getTime() + hours * 3600000L);
        }

        @Override
        public Date addSeconds(Date value, int seconds) {
            return DateUtils.addSeconds(value, seconds);
        }

        @Override
        public Date subtractMinutes(Date value, int minutes) {
            return DateUtils.addMinutes(value, -minutes);
        }

        @Override
        public Date subtractSeconds(Date value, int seconds) {
            return DateUtils.addSeconds(value, -seconds);
        }

        @Override
        public Date subtractYears(Date value, int years) {
            return add(value, Calendar.YEAR, -years);
        }

        @Override
        public Date computeMeasTime(Date start, int index) {
            // Counts backwards: index 0 gives start, and index 2 gives the same time two calendar
            // days earlier.
            return subtractDays(start, index);
        }

        @Override
        public int getYear(Date value) {
            Calendar c = Calendar.getInstance();
            c.setTime(value);
            return c.get(Calendar.YEAR);
        }

        @Override
        public int compare(Date a, Date b) {
            return a.compareTo(b);
        }

        @Override
        public boolean isAfter(Date a, Date b) {
            return a.after(b);
        }

        @Override
        public boolean isBefore(Date a, Date b) {
            return a.before(b);
        }
    }
}
