package eu.alvavan.common.android.zonescan.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * provides methods to access shared preferences (and settings, such as the special project check)
 */
public class PrefsHelper {

    /**
     * returns the string value of a pref
     *
     * @param key the ID to a pref
     * @return the value from pref store, or an empty string
     */
    public static String getPref(Context context, String key) {
        String prefId = "";
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as an empty string; a null context also gives "", never null.
            prefId = pref.getString(key, "");
        }
        return prefId;
    }

    public static boolean getBoolPref(Context context, String key) {
        boolean isIn = false;
        if (context != null) { // ... TODO: default?
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            isIn = pref.getBoolean(key, false);
        }
        return isIn;
    }

    public static void setBoolPref(Context context, String key, boolean isIn) {

        if(context != null) {
            SharedPreferences next = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = next.edit();

            editor.putBoolean(key, isIn);
            // apply writes asynchronously, but the in-memory preferences update at once, so a
            // following get sees the new value.
            editor.apply();
        }
    }



    public static UnitSystem getUnitSystem(Context context) {
        // The default depends on the device locale's country, used when the pref is empty, not a
        // number or out of range.
        UnitSystem defaultSystem = UnitFormatter.getInstance().unitSystemForCountry(Locale.getDefault().getISO3Country());
        String unitSelection = PrefsHelper.getPref(context, "metric_imp");

        UnitSystem unitSystem;
        if(unitSelection == null || unitSelection.length() == 0) {
            unitSystem = defaultSystem;
        } else {
            UnitSystem[] unitSystems = UnitSystem.values();
            try {
                // The stored selection is 1-based: "1" maps to the first UnitSystem constant, so
                // reordering the enum changes what stored values mean.
                int unitNr = Integer.parseInt(unitSelection) - 1;
                if (unitNr >= 0 && unitNr < unitSystems.length) {
                    unitSystem = unitSystems[unitNr];
                } else {
                    unitSystem = defaultSystem;
                }
            } catch (NumberFormatException nfe) {
                unitSystem = defaultSystem;
            }
        }
        return unitSystem;
    }

    public static boolean hasSpecialProject() {
        SelectionModel model = SelectionModel.getInstance();
        boolean hasSpecialPrj = false;
        for(Project2<Date> prj : model.getProjectRepository().getEntries()) {
            // Name match ignores case; the first match ends the search.
            if("Sampletown".equalsIgnoreCase(prj.getName())) {
                hasSpecialPrj = true;
                break;
            }
        }
        return hasSpecialPrj;
    }

    public static void setPref(Context context, String key, String value) {

        if(context != null) {
            SharedPreferences next = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = next.edit();

            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * returns the serial numbers of the loggers
     * @param loggerList the list of logger objects
     * @return array of serial numbers
     */
    public static int[] getSerialNumbers(List<? extends LoggerDeployment2> loggerList) {
        int[] deviceIDs = new int[loggerList.size()];
        for(int i = 0; i < loggerList.size(); i++) {
            // Each deployment must have a device, or this throws NullPointerException.
            deviceIDs[i] = loggerList.get(i).getDevice().getSerialNo();
        }
        return deviceIDs;
    }

    /**
     * parse the serial numbers of a set of loggers
     * @param serialNrs the serial numbers in string representation
     * @return the numbers
     */
    public static int[] parseSerialNumbers(Set<? extends String> serialNrs) {
        // Order follows the set's iteration order, so the result is not sorted; a non-numeric
        // entry throws NumberFormatException.
        List<String> serial = new ArrayList<>(serialNrs);
        int[] devices = new int[serial.size()];
        for(int i = 0; i < serial.size(); i++) {
            devices[i] = Integer.parseInt(serial.get(i));
        }
        return devices;
    }

    /**
     * transforms a list of loggers into a list with serial numbers
     * @param loggers the loggers to be considered
     * @return a list with serial numbers
     */
    public static List<Integer> toSerialList(List<? extends Logger2> loggers) {
        List<Integer> serial = new ArrayList<>(loggers.size());
        for(int i = 0; i < loggers.size(); i++) {
            serial.add(loggers.get(i).getSerialNo());
        }
        return serial;
    }

    /**
     * compares the serial numbers of the given loggers
     * @param lhs the first logger
     * @param rhs the second logger
     * @return the result of comparing the two serial numbers
     */
    private static int compareSerialNumbers(Logger2 lhs, Logger2 rhs) {
        Integer nr1 = lhs.getSerialNo();
        Integer nr2 = rhs.getSerialNo();
        // Boxed compareTo avoids the overflow of subtracting two ints.
        return nr1.compareTo(nr2);
    }

    /**
     * sorts the given loggers by serial number (in place) and returns their serial numbers
     * @param loggers the loggers to be considered
     * @return the serial numbers in ascending order
     */
    public static int[] getSortedSerialNumbers(List<? extends Logger2> loggers) {
		// Sorts the caller's list in place; an unmodifiable list throws
		// UnsupportedOperationException.
		Collections.sort(loggers, (lhs, rhs) -> {
        	return PrefsHelper.compareSerialNumbers(lhs, rhs);
        }); // sort list
        
        final int[] serialNumbers = new int[loggers.size()];
        for(int i = 0; i < loggers.size(); i++) {
        	serialNumbers[i] = loggers.get(i).getSerialNo();
        }
		
        return serialNumbers;
    }

}
