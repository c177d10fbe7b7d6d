package eu.alvavan.common.android.zonescan.fragments.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import eu.alvavan.common.android.format.TimeFormat;
import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.calc.RecordingMode;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefSummaries {

    private static Logger log = LoggerFactory.getLogger(PrefSummaries.class);

    public static String getCorrelationSummary(Context context, SyncSettings settings) {
        String summary = context.getResources().getString(ZonescanResources.StringIds.Switched_off);
        if (settings.isWindowEnabled()) {
            StringBuilder sum = new StringBuilder();
            Date start = settings.getOperationStart();
            Date end = settings.getOperationEnd();
            sum.append(formatDate(start));
            sum.append(" - ");
            sum.append(formatDate(end));
            summary = sum.toString();
        }
        // Checked whether or not the window is enabled, so the warning can be appended to the
        // "switched off" text too; both operation dates must be set because the check reads them.
        if (isBatteryDrainHigh(settings)) {
            StringBuilder sum = new StringBuilder(summary);
            sum.append("\n");
            sum.append(context.getResources().getString(ZonescanResources.StringIds.Reduced_batt_life));
            summary = sum.toString();
        }
        return summary;
    }

    public static int[] getTimePref(Context context, String key) {
        String timeWithZone = PrefsHelper.getPref(context, key); // "10:46"
        return PrefSummaries.parseTime(timeWithZone);
    }

    /**
     * C  - operation time (s)
     * x (s) - active interval
     * y (s) - standby interval
     *
     * (C / x) + (24*3600 - C) / y > threshold
     * @param settings the settings to check
     * @return true, if the number of wake-ups per day exceeds the threshold
     */
    private static boolean isBatteryDrainHigh(SyncSettings settings) {
        final int threshold = 4800;
        final int sec_in_day = 24*60*60;

        // Kept as a double so the division by 1000 below is not truncated before ceil rounds it
        // up.
        double ms = settings.getOperationEnd().getTime() - settings.getOperationStart().getTime();
        // Rounds partial seconds up, so a window of 1500 ms counts as 2 s; the end is assumed to
        // be after the start, otherwise C is negative.
        final int C = (int) (Math.ceil(ms/1000)); // seconds
        final int x = settings.getActiveInterval(); // seconds
        final int y = settings.getStandbyInterval(); // seconds
        // Integer division truncates each term, so partial intervals do not count as wake-ups; x
        // or y of zero throws ArithmeticException, and if C exceeds a day the standby term goes
        // negative. Example: C=28800, x=10, y=600 gives 2880 + 96 = 2976, below the threshold.
        int multi = ((C / x) + ((sec_in_day - C) / y));
        return multi > threshold;
    }

    public static int getCorrelationDelay(Context context, int duration_sec) {

        // Throws NumberFormatException if the pref is unset, because getPref returns an empty
        // string then.
        int interval_min = Integer.parseInt(PrefsHelper.getPref(context, "correlation_interval")); // minutes
        // Converts the interval from minutes to seconds before subtracting the duration; example:
        // interval "15" and duration 120 give 900 - 120 = 780.
        return interval_min*60 - duration_sec;
    }

    /** returns the key, i.e. "correlation_start_in" or "correlation_start_at"
     *
     * @param context the app's context
     * @return the key of the pref. that defines the correlation start time variant
     */
    static String getCorrelationStartType(Context context) {
    	// A missing pref reads as false, so the "start at" variant is the default.
    	boolean isIn = PrefsHelper.getBoolPref(context, "correlation_start_in");
    	return isIn ? "correlation_start_in" : "correlation_start_at";
    }

    /** returns the type of real time measurement: "start at" or "start in"?
     *
     * @param context the app's context
     * @return false, if "start at" is prefered, otherwise true
     */
    public static boolean isNoiseMeasStartIn(Context context) {
        return PreferenceHelper.getBooleanPref(context, "noise_meas_start_type");
    }

    /**
     * computes the real time data measurement dates
     * @param context the app's context
     * @param isStartIn true, if start in (x minutes) should be used, false if start date should be used instead
     * @return 2 dates: the start and the end of the measurement
     */
    @SuppressLint("SimpleDateFormat")
    static Date[] getNoiseMeasDates(Context context, boolean isStartIn) {

        Date[] dates = new Date[2];
        String duration_str = PrefsHelper.getPref(context, "noise_meas_duration"); // minutes
        // An empty duration pref throws NumberFormatException, since getPref yields "" when unset.
        int duration = Integer.parseInt(duration_str);
        Calendar cal;
        if (!isStartIn) {
            String sTime = PrefsHelper.getPref(context, "noise_meas_start_at"); // "10:46"
            int[] time = PrefSummaries.parseTime(sTime);
            // Always today's date, so a time already past gives a start in the past; the end is
            // start plus duration and may fall on the next day.
            dates[0] = PrefSummaries.getTimeToday(time[0], time[1]);// start date
            cal = Calendar.getInstance();
            cal.setTime(dates[0]);
            cal.add(Calendar.MINUTE, duration);
            dates[1] = cal.getTime();
        } else {
            String start_in_str = PrefsHelper.getPref(context, "noise_meas_start_in"); // "10"
            cal = Calendar.getInstance();
            // Both dates are relative to now, and the end is added on top of the shifted start:
            // start in 10, duration 30 gives now+10 and now+40 minutes.
            cal.add(Calendar.MINUTE, Integer.parseInt(start_in_str));
            dates[0] = cal.getTime();
            cal.add(Calendar.MINUTE, duration);
            dates[1] = cal.getTime();
        }
        return dates;
    }

    /** returns a specific time
     *
     * @param hours the "hours" field of day time
     * @param minutes the "minutes" field of day time
     * @return a date defined by today's date and the given time
     */
    static Date getTimeToday(int hours, int minutes) {
        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY takes 0-23; the calendar is lenient by default, so out-of-range values roll
        // into the next day instead of failing.
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * returns the current real time data measurement settings as string such that the
     * user can see what will be measured in the current configuration
     * @param context the actual context of the app
     * @return a string. It contains either "Start in x min" or "Start at [date]"
     */
    static String getNoiseSummary(Context context) {
        String summary;
        if(!isNoiseMeasStartIn(context)) {
            Date[] rtd_dates = getNoiseMeasDates(context, false);
            // Only the start is shown; the computed end date is not used here.
            summary = context.getResources().getString(ZonescanResources.StringIds.Start_at) + " " + formatDate(rtd_dates[0]);
        } else {
            String start_in_str = PrefsHelper.getPref(context, "noise_meas_start_in"); // "10"
            summary = context.getResources().getString(ZonescanResources.StringIds.Start_in) + " " + start_in_str + " " + context.getResources().getString(ZonescanResources.StringIds.min);
        }
        return summary;
    }

    /**
     * @param context the actual context of the app
     * @param settings the app's settings
     * @return string representation of pref values in the "Logger settings" branch"
     */
    public static String getCorrelationDetails(Context context, SyncSettings settings) {
        String summary = context.getResources().getString(ZonescanResources.StringIds.Switched_off);

        if(settings.isCorrelationActive()) {
            String noiseStartType = PrefSummaries.getCorrelationStartType(context);
            // Only one of the two branches can match, because getCorrelationStartType returns
            // exactly one of these keys.
            if("correlation_start_at".equalsIgnoreCase(noiseStartType)) {
                summary = context.getResources().getString(ZonescanResources.StringIds.Start_at) + " " + formatDate(settings.getCorrelationStart());
            }
            if("correlation_start_in".equalsIgnoreCase(noiseStartType)) {
                // The "start in" case shows the correlation start taken from the settings.
                summary = context.getResources().getString(ZonescanResources.StringIds.Start_at) + " " + formatDate(settings.getCorrelationStart());
            }

            StringBuilder sb = new StringBuilder(summary).append(", ");
            sb.append(getCorrSignalType(context, settings.getCorrelationSignalType())).append(", ");

            // "blocks" is used for counts above one, "block" for one or fewer, including zero.
            sb.append(settings.getCorrelationTypes()).append(" ").append(settings.getCorrelationTypes() > 1 ?
                    context.getResources().getString(ZonescanResources.StringIds.blocks) : context.getResources().getString(ZonescanResources.StringIds.block)).append(", ");
            sb.append(context.getResources().getString(ZonescanResources.StringIds.Corr_Block_Duration)).append(" ").append(settings.getCorrelationDuration()).append(" sec(s), ");
            sb.append(context.getResources().getString(ZonescanResources.StringIds.Corr_Block_Pause)).append(" ").append(settings.getCorrelationPause()).append(" sec(s)");

            summary = sb.toString();
        }

        return summary;
    }

    public static RecordingMode getCorrelationType(Context context) {
        String typeStr = PrefsHelper.getPref(context, "correlation_types");
        // Empty means the pref is unset, since getPref never returns null for a non-null context.
        if(typeStr == null || typeStr.isEmpty()) {
            return null;
        }
        int type = Integer.parseInt(typeStr);
        // Negative values mean no mode; values not known to fromValue are passed on unchecked.
        if(type < 0) {
            return null;
        }
        return RecordingMode.fromValue(type);
    }

    private static String getCorrSignalType(Context context, int signalType) {
        // signalType indexes the resource array directly, so it must be within its bounds.
        return context.getResources().getStringArray(ZonescanResources.ArrayIds.corrSignalTypes)[signalType];
    }

    @SuppressLint("SimpleDateFormat")
    private static String formatDate(Date date) {
        return TimeFormat.format(date);
    }

    private static int[] parseTime(String value) {
        String[] vals = value.split(":");
        // Sized by the split, so a value without a colon makes the time[1] write throw; input is
        // expected as "HH:mm", e.g. "10:46" gives {10, 46}.
        int[] time = new int[vals.length];
        time[0] = Integer.parseInt(vals[0]);
        time[1] = Integer.parseInt(vals[1]);
        return time;
    }

}
