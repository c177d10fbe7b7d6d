package eu.alvavan.common.commlink;

import eu.alvavan.common.device.ReceiveCommand;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Histogram data for one day.
 */
public class DayHistogram {

    // histogram
    private int minIndex;
    /**
     * minIndex and maxIndex stay 0 until readHistogram runs; minIndex also stays 0 when every bin
     * is zero.
     */
    private int maxIndex;

    private int year;
    private int month;
    private int day;
    private int minuteOfDay;
    private int stepCount;
    private int stepSeconds;
    private int channel;
    private int level;
    private double ampLevel;
    private double battVoltage;
    private double minTemperature;
    private double maxTemperature;
    private int interval;

    /**
     * scale is -1 and histogram null until readHistogram is called, so getScale returns -1 and
     * getScaledHistogram returns null before then.
     */
    private int scale;
    private int[] histogram;

    /**
     * Create a day histogram with the given info.
     * 
     * @param year 
     *            current year.
     * @param month
     *            month 1-12.
     * @param day
     *            day of month 1-31.
     * @param minuteOfDay
     *            start time in minutes from midnight.
     * @param stepCount
     *            number of logged intervals.
     * @param stepSeconds
     *            log interval in seconds.
     * @param channel
     *            channel information.
     * @param level
     *            level of the day.
     * @param ampLevel
     *            amp level.
     * @param battVoltage
     *            battery voltage.
     * @param minTemperature
     *            minimum temperature.
     * @param maxTemperature
     *            maximum temperature.
     * @param interval
     *            log interval.
     */
    public DayHistogram(int year, int month, int day, int minuteOfDay, int stepCount, int stepSeconds, int channel,
            int level, double ampLevel, double battVoltage, double minTemperature, double maxTemperature, int interval) {
        super();
        this.year = year;
        this.month = month;
        this.day = day;
        this.minuteOfDay = minuteOfDay;
        this.stepCount = stepCount;
        this.stepSeconds = stepSeconds;
        this.channel = channel;
        this.level = level;
        this.ampLevel = ampLevel;
        this.battVoltage = battVoltage;
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
        this.interval = interval;
        // -1 marks that no histogram frame has been read yet.
        scale = -1;
        histogram = null;
    }

    /**
     * Test if this histogram is for the given date.
     * 
     * @param year
     *            year.
     * @param month
     *            month, 1-12.
     * @param day
     *            day of month, 1-31.
     * @return true if the histogram date matches this date.
     */
    public boolean matchesDate(int year, int month, int day) {
        return (this.day == day) && (this.month == month) && (this.year == year);
    }

    /**
     * Get histogram data from frame.
     * 
     * @param frame
     *            response containing histogram fields.
     * @param offset
     *            of the histogram bytes.
     */
    public void readHistogram(ReceiveCommand frame, int offset) {
        int i, m;
        boolean started;

        // Reads exactly 127 one-byte bins after a 2-byte scale at offset + 4, so the frame must
        // hold at least offset + 133 bytes.
        histogram = new int[127];
        scale = frame.getUnsignedShort(offset + 4);
        started = false;
        // Starting below any byte value makes the first bin always set maxIndex, so maxIndex is
        // valid even when all bins are equal.
        m = Integer.MIN_VALUE;
        for (i = 0; i < 127; i++) {
            histogram[i] = frame.getByte(offset + 6 + i);

            if (!started && (histogram[i] != 0)) {
                minIndex = i;
                started = true;
            }
            // Strict comparison keeps the first index on ties, e.g. bins 3, 7, 7 give maxIndex 1.
            if (histogram[i] > m) {
                m = histogram[i];
                maxIndex = i;
            }
        }
    }

    public int getStepSeconds() {
        return stepSeconds;
    }

    public Date getStartDate() {
        Calendar timeZero;

        // GregorianCalendar months are 0-based, hence month - 1; minuteOfDay 605 gives 10:05 in
        // the default time zone.
        timeZero = new GregorianCalendar(year, month - 1, day, minuteOfDay / 60, minuteOfDay % 60);

        return timeZero.getTime();
    }

    public Date getDate() {
        Calendar timeZero;

        timeZero = new GregorianCalendar(year, month - 1, day);

        return timeZero.getTime();
    }

    public Date getEndDate() {
        Calendar timeZero;

        timeZero = new GregorianCalendar(year, month - 1, day, minuteOfDay / 60, minuteOfDay % 60);
        // The span is stepCount * stepSeconds, e.g. 96 steps of 900 s ends 24 h after the start;
        // the int product overflows beyond about 68 years.
        timeZero.add(Calendar.SECOND, stepCount * stepSeconds);

        return timeZero.getTime();
    }

    public int getLevel() {
        return level;
    }

    public double getAmpLevel() {
        return ampLevel;
    }

    public double getBattVoltage() {
        return battVoltage;
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Get a scaled histogram. Linear scaling with fixed histogram scale.
     * 
     * @return the scaled histogram.
     */
    public int[] getScaledHistogram() {
        int[] v;
        int i, m;
        int len;

        if (histogram == null) {
            return null;
        }

        len = histogram.length;
        v = new int[len];
        // The peak bin maps to scale; if the peak is 0 the divisor falls back to scale and then to
        // 1 to avoid division by zero.
        m = histogram[maxIndex];
        if (m == 0) {
            m = scale;
        }
        if (m == 0) {
            m = 1;
        }
        for (i = 0; i < len; i++) {
            // Integer arithmetic truncates, e.g. bin 5, scale 100, peak 7 gives 71.
            v[i] = histogram[i] * scale / m;
        }

        return v;
    }

    /**
     * Get minimum index in histogram channels.
     * 
     * @return index of the first non-zero value, divided by two.
     */
    public double getMinIndex() {
        // Halving turns bin index into channel units, e.g. index 9 gives 4.5.
        return (double) minIndex / 2;
    }

    /**
     * Get maximum index in histogram channels.
     * 
     * @return index of the maximum value, divided by two.
     */
    public double getMaxIndex() {
        return (double) maxIndex / 2;
    }

}
