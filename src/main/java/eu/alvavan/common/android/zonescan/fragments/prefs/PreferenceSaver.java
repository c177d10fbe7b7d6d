package eu.alvavan.common.android.zonescan.fragments.prefs;

import android.content.Context;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Helper to copy sync settings into the shared preferences.
 */
public class PreferenceSaver {

    /**
     * Saves the settings in the given radio window settings into the shared preferences.
     *
     * @param context       The application context.
     * @param syncSettings The radio window settings to persist.
     */
    public static void saveRadioSettings(Context context, SyncSettings syncSettings) {

        // Times are stored as "H:M" without zero padding, for example 7:05 becomes "7:5".
        PrefsHelper.setPref(context, "radio_operation_starttime",
                formatTime(syncSettings.getOperationStart()));
        PrefsHelper.setPref(context, "radio_operation_endtime",
                formatTime(syncSettings.getOperationEnd()));

        PrefsHelper.setPref(context, "sync.radiowindow.interval.active", Integer.toString(syncSettings.getActiveInterval()));
        PrefsHelper.setPref(context, "sync.radiowindow.interval.standby", Integer.toString(syncSettings.getStandbyInterval()));

        PrefsHelper.setPref(context, "sync.wakeup.duration", Integer.toString(syncSettings.getWakeupDuration()));

        PrefsHelper.setBoolPref(context, "radio_active_prefs", syncSettings.isWindowEnabled());
    }

    /**
     * Saves the correlation settings of the given sync settings and the selected project
     * into the shared preferences.
     *
     * @param context       The application context.
     * @param syncSettings The sync settings to persist.
     */
    public static void saveCorrelationSettings(Context context, SyncSettings syncSettings) {

        // Start-in is always switched off, so the absolute start time below takes effect.
        PrefsHelper.setBoolPref(context, "correlation_start_in", false);
        PrefsHelper.setPref(context, "correlation_start_at",
                formatTime(syncSettings.getCorrelationStart()));

        String mCorr = (String) SelectionModel.getInstance().getProjectProperty("proj.correlation.type");
        // Missing or empty project properties leave the existing preferences untouched.
        if (mCorr != null && !mCorr.isEmpty()) {
            PrefsHelper.setPref(context, "correlation_types", mCorr);
        }

        mCorr = (String) SelectionModel.getInstance().getProjectProperty("proj.correlation.duration");
        if (mCorr != null && !mCorr.isEmpty()) {
            PrefsHelper.setPref(context, "correlation_interval", mCorr);
        }

        PrefsHelper.setBoolPref(context, "correlation_prefs", syncSettings.isCorrelationActive());
    }

    /**
     * Uses the device's default time zone when extracting hour and minute.
     */
    private static String formatTime(Date timeInstant) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInstant.getTime());
        return cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
    }
}
