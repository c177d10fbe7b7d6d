/*
 * Holds the preference key names for the selected map and for forced online maps.
 */
package eu.alvavan.common.android.settings;

public class MapPreferenceKeys {

    //Preference keys for map preferences
    public static String mapSelectionKey = "mapSelection";
    public static String forcedOnlineMapKey = "forcedOnlineMap";

}
