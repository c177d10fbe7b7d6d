/*
 * Moves seconds values that fall in the 1024-week window before the last rollover forward by 1024
 * weeks, and counts the values it moved for a message that names the device code.
 */
package eu.alvavan.common.datetime;

/**
 * Corrects the dates of a device whose GPS receiver counts the week in 10 bits: since the
 * rollover of 2019-04-07 it reports dates 1024 weeks too early, between 1999-08-22 and
 * 2019-04-07. Such dates are moved 1024 weeks on.
 */
public class GpsWeekRolloverCorrector implements DateTimeType.Strategy {

    /** 1024 weeks in seconds */
    static final int ROLLOVER_SECONDS = 1024 * 7 * 24 * 3600;

    /** 2019-04-07 00:00 UTC in seconds since 1970 */
    static final int LAST_ROLLOVER = 1554595200;

    private final int deviceCode;

    /**
     * Grows on every correct call that moves a value, repeats included. getMessage stays empty
     * while it is 0.
     */
    private int corrected;

    /**
     * @param deviceCode the code of the device that has the fault
     */
    public GpsWeekRolloverCorrector(int deviceCode) {
        this.deviceCode = deviceCode;
    }

    @Override
    public long correct(long seconds) {
        // The window begins 1024 weeks before LAST_ROLLOVER and ends just before it, so a value
        // equal to LAST_ROLLOVER is returned unchanged.
        if (seconds >= LAST_ROLLOVER - ROLLOVER_SECONDS && seconds < LAST_ROLLOVER) {
            corrected++;
            return seconds + ROLLOVER_SECONDS;
        }
        return seconds;
    }

    @Override
    public String getMessage() {
        if (corrected == 0) {
            return "";
        }
        return "GPS week rollover: " + corrected + " dates of device code " + deviceCode
                + " moved 1024 weeks on";
    }
}
