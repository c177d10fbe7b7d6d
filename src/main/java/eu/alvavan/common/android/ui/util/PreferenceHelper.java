package eu.alvavan.common.android.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.google.zxing.integration.android.IntentIntegrator;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for preferences
 */
public class PreferenceHelper{
    private static final Logger logger = LoggerFactory.getLogger(PreferenceHelper.class);

    /**
     * Gets string value for given key
     *
     * @param context the context
     * @param key Key to get value
     * @return String value in preference
     */
    public static String getStringPref(Context context, String key) {
        // Returns an empty string when the context is null or the key is absent.
        String result = "";
        if(context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = prefs.getString(key, "");
        }
        return result;
    }

    /**
     * Gets integer value for given key
     *
     * @param key Key to get value
     * @return int value in preference
     */
    public static int getIntPref(Context context, String key) {
        // Returns 0 both for a missing key and for a null context.
        int result = 0;
        if(context != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = prefs.getInt(key, 0);

        }
        return result;

    }

    /**
     * Gets boolean value for given key
     *
     * @param key Key to get value
     * @return boolean value in preference
     */
    public static boolean getBooleanPref(Context context, String key) {

        boolean result = false;

        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // getBoolean throws when the key holds another type; the stored value is then
            // overwritten with false so later reads succeed.
            try {
                result = prefs.getBoolean(key, false);
            } catch (Exception e) {
                logger.error("wrong pref value {}", e);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(key, false);
                // apply writes asynchronously; the value returned by this call is still false.
                edit.apply();
            }
        }

        return result;
    }

    public static List<String> getBarcodeFormats() {
        // Copies the library list so it can be reversed without changing the shared constant.
        List<String> formats = new ArrayList<>(IntentIntegrator.TARGET_ALL_KNOWN);
        Collections.reverse(formats);
        return formats;
    }

    /**
     * Gets boolean value for given key
     *
     * @param key Key to get value
     * @return boolean value in preference, or the given default
     */
    public static boolean getBooleanPrefOr(Context context, String key, boolean defaultRes) {
        if(context != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                return prefs.getBoolean(key, defaultRes);
            } catch (Exception e) {
                logger.error("wrong pref value {}", e);
                SharedPreferences.Editor edit = prefs.edit();
                // A value of the wrong type is replaced with the caller's default, so the next
                // read returns it without error.
                edit.putBoolean(key, defaultRes);
                edit.apply();
            }
        }

        return defaultRes;
    }

    /**
     * Checks if a key is in the preferences
     * @param context the context
     * @param key to check
     * @return true if the key exists
     */
    public static boolean hasPref(Context context, String key){
        if(context != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.contains(key);
        }
        return false;
    }

    public static void setStringPref(Context context, String key, String value) {
        if(context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            edit.apply();
        }
    }

    /**
     * True only if every character of the text fits in ISO-8859-1.
     */
    public static boolean canEncodeLatin1(String text) {
        final CharsetEncoder asciiEncoder = Charset.forName("iso-8859-1")
                .newEncoder();

        return (asciiEncoder.canEncode(text));
    }

    public static void setBooleanPref(Context context, String key, boolean value){
        if(context != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            edit.apply();
        }
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // Unlike the other helpers, a null context is not checked here.
        PackageManager packageManager = context.getPackageManager();
        // Only activities that accept the default category count as able to handle the intent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
