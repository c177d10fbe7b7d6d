/*
 * Locates offline map files under a folder in the public Downloads directory and lists them by
 * their MapType suffix, creating the folders on demand. It also turns map elements, signal
 * readings and leak scores into drawable resource ids, and wraps the default shared preferences
 * for string, number and flag settings, including the last used map. Every member is static. Each
 * listing first calls its directory getter, and each getter calls getBaseStoragePath, so a listing
 * also ensures its folders exist.
 */
package eu.alvavan.common.android.map.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eu.alvavan.common.android.resources.ResourceIds.DrawableIds;
import eu.alvavan.common.android.model.calc.AppSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class MapStorage {

    private final static Logger log = LoggerFactory.getLogger(MapStorage.class);

    /**
     * Scale below which getDotMarkerResource picks the small dots; at or above it picks the medium
     * ones. It is public and mutable, so changing it affects every later call.
     */
    public static double scaleThreshold = 0.75;

    /**
     * mkdirs returns false when the folder already exists or cannot be made, so the log line
     * appears only on first creation and the path is returned either way.
     */
    private static String getBaseStoragePath() {
        final File downloadPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File path = new File(downloadPath.getPath() + "/alvavan-offline-maps");
        if(path.mkdirs()) {
            log.info("Map Storage base path :" + path);
        }
        return path.getPath();
    }

    /**
     * Raster tiles live under osmdroid/png inside the base folder.
     */
    public static String getRasterMapDirectory() {
        File file = new File(getBaseStoragePath() + "/osmdroid/png/");
        if (file.mkdirs()) {
            log.info("Created raster map download directory " + file.getPath());
        }
        return file.getPath();
    }

    /**
     * Walks the vector folder and every subdirectory, keeping only names ending in the
     * OFFLINE_VECTOR suffix .map; an empty folder gives an empty list.
     */
    public static List<File> listVectorMaps() {
        List<File> maps = new ArrayList<>();
        final File downloadFolder = new File(MapStorage.getVectorMapDirectory());
        log.info("Getting all vector maps in " + downloadFolder.getPath() + " including those in subdirectories");
        Collection<File> files = FileUtils.listFiles(downloadFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        for (final File f : files) {
            if (f.getName().endsWith(MapType.OFFLINE_VECTOR.getSuffix())) {
                maps.add(f);
            }
        }
        return maps;
    }
    /**
     * Same walk over the raster folder, keeping names ending in .zip; being private, it is reached
     * through listAllMaps.
     */
    private static List<File> listRasterMaps() {
        List<File> maps = new ArrayList<>();
        final File downloadFolder = new File(MapStorage.getRasterMapDirectory());
        log.info("Getting all raster maps in " + downloadFolder.getPath() + " including those in subdirectories");
        Collection<File> files = FileUtils.listFiles(downloadFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        for (final File f : files) {
            if (f.getName().endsWith(MapType.OFFLINE_RASTER.getSuffix())) {
                maps.add(f);
            }
        }
        return maps;
    }

    /**
     * Raster maps come first, then vector maps, each in the order FileUtils returns them.
     */
    public static List<File> listAllMaps() {
        List<File> result  = new ArrayList<>();
        result.addAll(listRasterMaps());
        result.addAll(listVectorMaps());
        return result;
    }

    public static String getVectorMapDirectory() {
        File file = new File(getBaseStoragePath() + "/mapsforge/");
        if (file.mkdirs()) {
            log.info("Created vector map download directory " + file.getPath());
        }
        return file.getPath();
    }

    /**
     * Get the resource id for a specified marker type
     */
    public static int getMarkerResource(MapElement type) {
        // LOGGER, CORRELATION, TOUCH, SELECTION, TEXT and PIPE_SEGMENT have no case of their own,
        // reach the default and share the node marker with POINTS.
        int marker;
        switch (type) {
            case BLUE_SENSOR:
                marker = DrawableIds.marker_blue;
                break;
            case RED_SENSOR:
                marker = DrawableIds.marker_red;
                break;
            case POINTS:
                marker = DrawableIds.marker_node;
                break;
            case LEAK:
                marker = DrawableIds.marker_leak;
                break;
            case LEAK_REGION:
                marker = DrawableIds.marker_leak_region;
                break;
            case GPSPOSITION:
                marker = DrawableIds.marker_pos;
                break;
            case PIPECONNECTOR:
                marker = DrawableIds.marker_shadow;
                break;
            case EVENT_LEAK:
                marker = DrawableIds.marker_event_leak;
                break;
            case EVENT_NO_LEAK:
                marker = DrawableIds.marker_event_no_leak;
                break;
            case EVENT_INVESTIGATION:
                marker = DrawableIds.marker_event_investigation;
                break;
            case ALPHA_INSTALL:
                marker = DrawableIds.marker_install_alpha;
                break;
            case REPEATER_INSTALL:
                marker = DrawableIds.marker_install_repeater;
                break;
            case LOGGER_INSTALL:
                marker = DrawableIds.marker_install_logger;
                break;
            default:
                marker = DrawableIds.marker_node;
                break;
        }

        return marker;
    }

    /**
     * Get the marker resource based on type and signal strength
     * @param type The type of marker
     * @param value The signal strength (dBm)
     * @return The resource id
     */
    public static int getSignalMarkerResource(MapElement type, int value) {
        // Only the three install elements have a marker here; every other element returns 0 rather
        // than a drawable.
        switch (type) {
            case ALPHA_INSTALL:
                return DrawableIds.marker_install_alpha;
            // A value of 0 dBm counts as no reading and gives the plain marker; otherwise -70 and
            // above is green, -95 up to -71 yellow, and anything weaker plain. Example: -80 fails
            // the first test, passes the second and gives yellow.
            case REPEATER_INSTALL:
                if (value == 0) {
                    return DrawableIds.marker_install_repeater;
                } else if (value >= -70) {
                    return DrawableIds.marker_install_repeater_green;
                } else if (value >= -95) {
                    return DrawableIds.marker_install_repeater_yellow;
                } else {
                    return DrawableIds.marker_install_repeater;
                }
            // Same dBm bands as the repeater case.
            case LOGGER_INSTALL:
                if (value == 0) {
                    return DrawableIds.marker_install_logger;
                } else if (value >= -70) {
                    return DrawableIds.marker_install_logger_green;
                } else if (value >= -95) {
                    return DrawableIds.marker_install_logger_yellow;
                } else {
                    return DrawableIds.marker_install_logger;
                }
            default:
                return 0;
        }
    }

    /**
     * Get the marker resource based on signal level
     * @param value The signal level
     * @return The resource id
     */
    public static int getNbiotMarkerResource(int value) {
        // Here a lower level is better: 0 and 1 give green, 2 and 3 yellow, 4 and up the plain
        // marker, and a negative level matches no branch and returns 0.
        if (value >= 0 && value < 2) {
            return DrawableIds.marker_install_nbiot_green;
        } else if (value >= 2 && value < 4) {
            return DrawableIds.marker_install_nbiot_yellow;
        } else if (value >= 4) {
            return  DrawableIds.marker_install_nbiot;
        }
        return 0;
    }

    /**
     * Get the marker resource based on the element and signal level
     * @param type The element
     * @param strength The signal level
     * @return The marker resource
     */
    public static int getInstallMarkerResource(MapElement type, int strength)  {
        // Uses the same 0-1 green, 2-3 yellow, 4-and-up plain bands for each install element. A
        // negative strength fails every test in its case, runs on through the later cases, which
        // fail too, and ends at return 0, as does any other element.
        switch (type) {
            case ALPHA_INSTALL:
                if (strength >= 0 && strength < 2) {
                    return DrawableIds.marker_install_alpha_green;
                } else if (strength >= 2 && strength < 4) {
                    return DrawableIds.marker_install_alpha_yellow;
                } else if (strength >= 4) {
                    return  DrawableIds.marker_install_alpha;
                }
            case REPEATER_INSTALL:
                if (strength >= 0 && strength < 2) {
                    return DrawableIds.marker_install_repeater_green;
                } else if (strength >= 2 && strength < 4) {
                    return DrawableIds.marker_install_repeater_yellow;
                } else if (strength >= 4) {
                    return  DrawableIds.marker_install_repeater;
                }
            case LOGGER_INSTALL:
                if (strength >= 0 && strength < 2) {
                    return DrawableIds.marker_install_logger_green;
                } else if (strength >= 2 && strength < 4) {
                    return DrawableIds.marker_install_logger_yellow;
                } else if (strength >= 4) {
                    return  DrawableIds.marker_install_logger;
                }
        }
        return 0;
    }

    /**
     * Default thresholds are 70 for red and 40 for yellow, replaced by the leak_threshold_red and
     * leak_threshold_yellow settings when set; a non-numeric setting makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int getDotMarkerResource(Context context, Integer score, boolean scanned, double scale) {
        Integer redThresharold = 70;
        Integer yellowThreshold = 40;

        String redSetting = AppSettings.getSetting(context, "leak_threshold_red");
        if (redSetting != null  && !redSetting.isEmpty()) {
            redThresharold = Integer.valueOf(redSetting);
        }

        String yellowSetting = AppSettings.getSetting(context, "leak_threshold_yellow");
        if (yellowSetting != null  && !yellowSetting.isEmpty()) {
            yellowThreshold = Integer.valueOf(yellowSetting);
        }

        // A null score is tested first, because comparing a null Integer would throw; it gives
        // blue when scanned and grey when not. Example with defaults: 55 is above 40 but at most
        // 70, so yellow; 40 itself is green and 71 is red.
        if (scale < scaleThreshold) {
            if (score == null) {
                return scanned ? DrawableIds.dot_blue_sml : DrawableIds.dot_grey_sml;
            }
            if (score <= yellowThreshold) {
                return DrawableIds.dot_green_sml;
            }
            if (score <= redThresharold) {
                return DrawableIds.dot_yellow_sml;
            }
            return DrawableIds.dot_red_sml;
        }
        else {
            if (score == null) {
                return scanned ? DrawableIds.dot_blue_med : DrawableIds.dot_grey_med;
            }
            if (score <= yellowThreshold) {
                return DrawableIds.dot_green_med;
            }
            if (score <= redThresharold) {
                return DrawableIds.dot_yellow_med;
            }
            return DrawableIds.dot_red_med;
        }
    }

    /**
     * An empty or missing setting, or a null context, yields an empty string that Double.valueOf
     * rejects, so the result is NaN instead of an exception; callers must test with Double.isNaN.
     */
    public static double getDoublePreference(Context context, String setting){
        String prefs = MapStorage.getStringPreference(context, setting);
        try {
            return Double.valueOf(prefs);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * A null context or a missing key both give the empty string.
     */
    public static String getStringPreference(Context context, String setting) {
        String value = "";
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            value = pref.getString(setting, "");
        }
        return value;
    }

    /**
     * A null context skips the write without notice; apply updates memory at once and writes to
     * disk in the background.
     */
    public static void putStringPreference(Context context, String setting, String value) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(setting, value);
            editor.apply();
        }
    }

    /**
     * The flag is stored as a number string: empty or 0 gives false, any other integer true, and a
     * non-numeric value makes parseInt throw NumberFormatException.
     */
    public static boolean isDeviceDisplayEnabled(Context context) {
        String pref = MapStorage.getStringPreference(context, "settings_device_display");
        boolean result = false;
        if (!pref.isEmpty()) {
            result = Integer.parseInt(pref) != 0;
        }

        return result;
    }

    /**
     * Shares the key last.used.map with getLastUsedMap; an unset value reads back as the empty
     * string, which MapType.fromFileName turns into ONLINE.
     */
    public static void setLastUsedMap(final Context context, final String map) {
        MapStorage.putStringPreference(context, "last.used.map", map);
    }

    public static String getLastUsedMap(final Context context) {
        return MapStorage.getStringPreference(context, "last.used.map");
    }

}
