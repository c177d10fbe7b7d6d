/*
 * Formats a time of day as hours and minutes, using a 24-hour pattern when the shared
 * UnitFormatter reports the metric unit system and a 12-hour pattern with a day-half marker
 * otherwise.
 */
package eu.alvavan.common.android.format;

import android.os.Build;
import android.text.format.DateFormat;

import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;

import java.util.Date;

public class TimeFormat {
    public static String format(Date date) {
        long milliseconds = date.getTime();
        return format(milliseconds);
    }

    public static String format(long milliseconds) {
        if (UnitFormatter.getInstance().getUnitSystem() == UnitSystem.METRIC) {
            if (isJellyBeanMr2OrLater()) {
                // Use 24 hours format
                return DateFormat.format("HH:mm", milliseconds).toString();
            } else {
                return DateFormat.format("kk:mm", milliseconds).toString();
            }
        } else {
            // Example: 13:05 in the device's time zone gives 01:05 PM in an English locale, while
            // the metric branch gives 13:05.
            return DateFormat.format("hh:mm a", milliseconds).toString();
        }
    }


    private static boolean isJellyBeanMr2OrLater() {
        // True for API level 18 and above, so only older levels take the kk pattern in the metric
        // branch.
        return Build.VERSION.SDK_INT > 17;
    }
}
