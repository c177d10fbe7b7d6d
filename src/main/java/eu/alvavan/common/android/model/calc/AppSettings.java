/*
 * Static helpers for app-wide settings: string and boolean values in the default
 * SharedPreferences, leak-score and sound-signal checks on a SoundSignal2 measurement, database
 * file naming and version, and a per-project flag. The id-based overloads fetch the measurement
 * from the SelectionModel singleton and reuse the object-based checks, so that model must be set
 * up first. Preference reads accept a null Context and then return the same defaults as a missing
 * key.
 */
package eu.alvavan.common.android.model.calc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.units.UnitFormatter;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSettings {
    private static final Logger log = LoggerFactory.getLogger(AppSettings.class);


    /**
     * Returns null when the signal or its score is absent. Otherwise the score is rounded via
     * float to the nearest int, with halves going up, so 2.5 gives 3 and -2.5 gives -2.
     */
    public static Integer getLeakScore(SoundSignal2 soundSignal2) {
        if (soundSignal2 == null || soundSignal2.getLeakScore() == null) {
            return null;
        }
        return Math.round(soundSignal2.getLeakScore().floatValue());
    }

    public static boolean hasSoundSignal(SoundSignal2 soundSignal2) {
        if (soundSignal2 == null) {
            return false;
        }
        return soundSignal2.getSoundSignal() != null;
    }

    public static Integer getLeakScore(int measurementId) {
        return getLeakScore(SelectionModel.getInstance().getMeasurementAt(measurementId));

    }

    public static boolean hasSoundSignalById(int measurementId) {
        return hasSoundSignal(SelectionModel.getInstance().getMeasurementAt(measurementId));

    }

    /**
     * Opens the writable database to read its schema version and returns it as decimal text.
     */
    public static String getDatabaseVersion() {
        return SelectionModel.getDatabaseManager().getDb().getWritableDatabase().getVersion() + "";
    }

    /**
     * Two package names, matched ignoring case, get fixed file names. Any other package uses its
     * application label plus ".db". That becomes "(unknown).db" when there is no label, and ".db"
     * when the lookup fails.
     */
    public static String getDatabaseFileName(Context context) {
        String packageName = context.getPackageName();
        if("eu.alvavan.zonescan.smart".equalsIgnoreCase(packageName)) {
            return "Zonescan-smart.db";
        } else if("eu.alvavan.easyscan".equalsIgnoreCase(packageName)) {
            return "Easyscan.db";
        } else {
            return getAppLabel(context)+".db";
        }
    }

    private static String getAppLabel(Context context) {
        String s;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            CharSequence label = context.getPackageManager().getApplicationLabel(pInfo.applicationInfo);
            s = label != null ? label.toString() : "(unknown)";
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            log.error(e.getMessage());
            s = "";
        }
        return s;
    }

    /**
     * A null context and a missing key both give false.
     */
    public static boolean getBooleanPreference(Context context, String preferenceName) {

        boolean result = false;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = prefs.getBoolean(preferenceName, false);
        }
        return result;
    }

    /**
     * A missing key or a null context gives an empty string, which the callers below treat as
     * unset.
     */
    public static String getStringPreference(Context context, String preferenceName) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceName, "");
        }
        return "";
    }

    /**
     * A blank stored value gives an empty string, and non-numeric text makes Double.valueOf throw
     * NumberFormatException. The pattern "#.00" always prints two decimals but no leading zero, so
     * a converted length of 600 prints as "600.00" and 0.5 as ".50", followed by the unit from
     * UnitFormatter.
     */
    public static String getFormattedCorrelationDistance(Context context){
        String correlationDistanceBase = getStringPreference(context, "correlation_distance");
        if(correlationDistanceBase == null || correlationDistanceBase.trim().isEmpty()){
            return "";
        }
        double v = UnitFormatter.getInstance().convertLength(Double.valueOf(correlationDistanceBase));
        return new DecimalFormat("#.00").format(v)  +" "+ UnitFormatter.getInstance().getLengthUnit();
    }

    public static String getStringSetting(Context context, String key) {
        return getStringPreference(context, key);
    }

    public static String getSetting(Context context, String key) {
        return getStringPreference(context, key);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * null context is ignored.
     */
    public static void putStringPreference(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putString(key, value);
            edit.apply();
        }
    }

    /**
     * project_id must not be null, because it is unboxed. The stored value must be a Boolean or
     * the cast throws, and a missing value counts as false.
     */
    public static boolean isProjectHiscan(Integer project_id){
        Boolean value = (Boolean) SelectionModel.getInstance().getProjectRepository().
                readValue(
                        project_id.intValue(),
                        "project.hiscan");

        return value != null ? value : false;
    }
}
