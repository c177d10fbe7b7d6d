/*
 * Static helpers turn Date values into day starts, shift them by days, minutes or seconds, list
 * the days of a range, convert between a Date and minutes since midnight, and format dates as
 * text. Days, times of day and most formats follow the JVM's default time zone, which is read on
 * each call through a fresh Calendar or SimpleDateFormat. Only formatInZone takes a zone, and
 * toTimestamp needs none. Many methods are aliases: the normalize and truncate variants return
 * startOfDay, add and shiftDate return addSeconds, and the two other range methods return
 * getDatesInRange.
 */
package eu.alvavan.common.datetime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for {@link Date} values; days and times of day are in the default time zone.
 */
public final class DateUtils {

    /**
     * 1440, so isValidTime accepts 0 to 1439.
     */
    private static final int MINUTES_PER_DAY = 24 * 60;

    private DateUtils() {
    }

    /** @return the start of the day of the date */
    public static Date startOfDay(Date date) {
        // Each call gets a fresh Calendar, so no state is shared between calls. Clearing hour,
        // minute, second and millisecond leaves local midnight: 18:20:05.300 becomes 00:00:00.000
        // of the same day.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date normalize(Date date) {
        return startOfDay(date);
    }

    public static Date normalizeDate(Date date) {
        return startOfDay(date);
    }

    public static Date normalizeTime(Date date) {
        return startOfDay(date);
    }

    public static Date truncateToDay(Date date) {
        return startOfDay(date);
    }

    public static Date truncateTime(Date date) {
        return startOfDay(date);
    }

    /**
     * Calendar.add counts in calendar units, so a one-day step across a daylight-saving change
     * moves the date by one day while 23 or 25 hours pass.
     */
    private static Date addField(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addDays(Date date, int days) {
        return addField(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date subtractDays(Date date, int days) {
        return addDays(date, -days);
    }

    public static Date addMinutes(Date date, int minutes) {
        // This is plain millisecond arithmetic, unlike addDays. The long constant keeps minutes *
        // 60000 from overflowing int.
        return new Date(date.getTime() + minutes * 60000L);
    }

    public static Date addSeconds(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /** @return the date the given seconds later */
    public static Date add(Date date, int seconds) {
        return addSeconds(date, seconds);
    }

    /** @return the date the given seconds earlier */
    public static Date subtract(Date date, int seconds) {
        return addSeconds(date, -seconds);
    }

    /** @return the date the given seconds later */
    public static Date shiftDate(Date date, int seconds) {
        return addSeconds(date, seconds);
    }

    /** @return the start of each day from the day of start to the day of end, both included */
    public static List<Date> getDatesInRange(Date start, Date end) {
        List<Date> days = new ArrayList<>();
        Date last = startOfDay(end);
        // Stepping from local midnight with addDays keeps every entry on a midnight across
        // daylight-saving changes. A start at 15:00 and an end at 08:00 two days later give three
        // entries, and a start day after the end day gives an empty list.
        for (Date day = startOfDay(start); !day.after(last); day = addDays(day, 1)) {
            days.add(day);
        }
        return days;
    }

    public static List<Date> getDaysBetween(Date start, Date end) {
        return getDatesInRange(start, end);
    }

    public static List<Date> daysBetween(Date start, Date end) {
        return getDatesInRange(start, end);
    }

    /** @return the minutes since midnight of the date */
    public static int toMinutes(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Seconds are dropped: 13:45:50 gives 13 * 60 + 45 = 825.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** @return the time of day of the given minutes since midnight, on 1970-01-01 */
    public static Date toDate(int minutesOfDay) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, before the time is set on the epoch
        // day in the default zone. The lenient Calendar rolls values past 1439 into later days, so
        // 1500 gives 01:00 of the next day.
        c.clear();
        c.set(1970, Calendar.JANUARY, 1, minutesOfDay / 60, minutesOfDay % 60, 0);
        return c.getTime();
    }

    public static Date toDate(Date date) {
        // The result is a new Date for the same instant, so changing it leaves the argument
        // untouched.
        return new Date(date.getTime());
    }

    /** @return whether the value is a minute of the day */
    public static boolean isValidTime(int minutesOfDay) {
        return minutesOfDay >= 0 && minutesOfDay < MINUTES_PER_DAY;
    }

    /** @return the seconds since 1970-01-01 00:00 UTC */
    public static long toTimestamp(Date date) {
        // Integer division drops the milliseconds, so 1500 ms gives 1.
        return date.getTime() / 1000;
    }

    /** @return the format that date values are stored and exchanged in */
    public static DateFormat getFormatter() {
        // Each call builds a new instance because SimpleDateFormat holds mutable state. Z writes
        // the default zone's offset, such as +0100.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }

    public static String formatInZone(Date date, TimeZone zone) {
        // XXX writes the offset with a colon, such as +01:00, or Z for UTC. The zone is set on
        // this instance only.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
