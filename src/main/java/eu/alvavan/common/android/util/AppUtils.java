/*
 * Static helpers for an Android app: reading package metadata, logging device details, saving a
 * view as a JPEG, reading assets, applying XSLT, formatting sizes and checking connectivity. They
 * also back up, restore and share its database. Report and share actions ask SupportMail for an
 * email intent and start it only when one is returned. Backups go to a vendor-backup-db folder
 * under the public Downloads directory, named <database>_<timestamp>, and restoreDatabase reads
 * back exactly that naming.
 */
package eu.alvavan.common.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.channels.FileChannel;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import eu.alvavan.common.android.support.SupportMail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.io.FileUtils;

public class AppUtils {

    /**
     * Each constant carries a display label; the two ZONESCAN labels use a space where the
     * constant name has an underscore. matchesAppName compares against these labels.
     */
    public enum ScanMode {
        EASYSCAN("EASYSCAN"),
        MULTISCAN("MULTISCAN"),
        ZONESCAN_SMART("ZONESCAN SMART"),
        ZONESCAN_INSTALL("ZONESCAN INSTALL");

        private String label;

        ScanMode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private static Logger log = LoggerFactory.getLogger(AppUtils.class);

    /**
     * Returns true when any given mode's trimmed label equals the app label ignoring case, for
     * example ZONESCAN_SMART against an app named zonescan smart. With no modes passed it returns
     * false. The app label itself is not trimmed.
     */
    public static boolean matchesAppName(Context context, ScanMode... modes) {
        String appName = AppUtils.getAppName(context);

        for (ScanMode mode : modes) {
            if(appName != null && mode.getLabel().trim().equalsIgnoreCase(appName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the view as a JPEG image in the cache directory.
     */
    public static File saveViewAsImage(View viewName, String targetFileName, Context context) {
        // The image is written into the cache directory, replacing any file with the same name.
        String currentPath = context.getCacheDir() + File.separator + targetFileName;

        // The drawing cache is enabled only long enough to copy its bitmap, since turning it off
        // releases the cached image.
        viewName.setDrawingCacheEnabled(true);
        Bitmap bm = Bitmap.createBitmap(viewName.getDrawingCache());
        viewName.setDrawingCacheEnabled(false);

        File file = new File(currentPath);

        try {
            OutputStream out = new FileOutputStream(file);
            // Quality 90 on JPEG's 0 to 100 scale. If the file cannot be opened or written, the
            // error is logged and null is returned.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            log.error(e.getMessage());
            return null;
        } catch (IOException e) {
            log.error(e.getMessage());
            return null;
        }

        return file;
    }

    /**
     * Sizes the buffer from available(), fills it with a single read and decodes it as UTF-8.
     * Returns null after logging when the asset cannot be opened or read.
     */
    public static String readAssetFile(Context context, String fileName) {
        try {
            InputStream inStream = context.getAssets().open(fileName);
            int size = inStream.available();
            byte[] buffer = new byte[size];
            inStream.read(buffer);
            inStream.close();

            return new String(buffer, "UTF-8");

        } catch (IOException e) {
            log.error("Error loading assets file " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns an empty string when either input is null or when parsing or transforming throws, so
     * an empty result also stands for failure. Otherwise it returns the stylesheet's output as
     * text.
     */
    public static String transformLicenseXml(String xsltString, String xmlString) {
        String result = "";

        if (xmlString == null || xsltString == null) {
            return result;
        }

        try {
            ByteArrayInputStream xmlInStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
            StreamSource streamXML = new StreamSource(xmlInStream);

            ByteArrayInputStream xsltInStream = new ByteArrayInputStream(xsltString.getBytes("UTF-8"));
            StreamSource streamXSLT = new StreamSource(xsltInStream);

            StringWriter stringWriter = new StringWriter();
            StreamResult streamResult = new StreamResult(stringWriter);

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(streamXSLT);
            // transform the data
            transformer.transform(streamXML, streamResult);
            result = stringWriter.toString();
            xmlInStream.close();
            xsltInStream.close();

        } catch (Exception e) {
            log.error("Error transforming license xml");
        }

        return result;
    }


    /**
     * Densities other than the five listed leave density null, which the log line prints as null.
     * metrics.density is the scale factor, such as 2.0 for XHIGH.
     */
    public static void logDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        String density = null;

        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                density = "DENSITY_LOW";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "DENSITY_MEDIUM";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "DENSITY_HIGH";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = "DENSITY_XHIGH";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = "DENSITY_XXHIGH";
                break;
        }

        String appName = AppUtils.getAppName(context);
        String versionName = AppUtils.getAppVersionName(context);
        String buildCode = AppUtils.getAppVersionCode(context);

        log.info("======== Started " + appName + " {}({}) on {} {} with Android {} Screen {} {} =========", versionName, buildCode,
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, density, metrics.density
        );

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Memory classes are per-app heap limits in megabytes; the second one applies when the
            // app requests a large heap.
            log.info(appName + " allocated with " + activityManager.getMemoryClass() + "Mb of memory");
            log.info(appName + " allocated with " + activityManager.getLargeMemoryClass() + "Mb of memory with large heap");
        }
    }


    /**
     * Passes 1 as the log count, which findLogFiles turns into up to two of the newest .log files.
     * When no intent comes back, nothing is started.
     */
    public static void sendProblemReport(Context context, String authority) {
        Intent intent = SupportMail.buildLogReportIntent(
                context,
                1,
                AppUtils.getAppName(context)+" Problem Report",
                authority);

        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Copies source into targetDirectory under Downloads, then renames the copy to
     * <name>_<timeStamp>; for example, app.db with t1 becomes app.db_t1. mkdir creates one level
     * only, and getDownloadsDirectory makes the parent. Returns the rename result, or false on an
     * IOException.
     */
    private static boolean backupToDownloads(File source, String timeStamp, String targetDirectory) {
        File downloadPath = new File(getDownloadsDirectory(), targetDirectory);
        if (!downloadPath.exists()) {
            downloadPath.mkdir();
        }

        boolean renamed = false;
        String fileName = source.getName();
        try {
            FileUtils.copyFileToDirectory(source, downloadPath);
            File dest = new File(downloadPath.getPath(), fileName);
            renamed = dest.renameTo(new File(downloadPath.getPath(), fileName + "_" + timeStamp));
        } catch (IOException e) {
            log.error("Error deleting dir " + targetDirectory + " under downloads directory " + e.getMessage());
        }

        return renamed;
    }

    /**
     * Deletes everything inside the cache directory but keeps the directory itself. Any cache copy
     * that a SupportMail content URI still points to then fails to open. Errors are only printed.
     */
    public static void clearCache(Context context) {
        try {
            FileUtils.cleanDirectory(context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the largest power of unit not above bytes by way of a logarithm, then prints one
     * decimal. For example, 1536 with si false gives exp 1, prefix Ki and 1.5 KiB; with si true it
     * gives 1.5 kB. Values below unit, negatives included, print as plain bytes. The six prefixes
     * cover every long, and the decimal separator follows the default locale.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Starts nothing when SupportMail returns null, which happens for a missing database or one
     * above its size cap.
     */
    public static void shareDatabase(Context context, String databaseFilename, String fileProviderAuthority) {
        Intent intent = SupportMail.buildDatabaseEmail(
                context,
                databaseFilename,
                AppUtils.getAppName(context) + " Data Base",
                fileProviderAuthority);

        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns false without touching Downloads when the database file is missing. dateTime becomes
     * the suffix that restoreDatabase must be given to find this copy.
     */
    public static boolean backupDatabase(Context context, String databaseFilename, String dateTime) {
        File dbFile = context.getDatabasePath(databaseFilename);
        if (dbFile.exists()) {
            log.info("Saving " + databaseFilename + "_" + dateTime + " to Downloads-->DB directory");
            return backupToDownloads(dbFile, dateTime, "vendor-backup-db");
        }

        return false;
    }

    /**
     * When external storage is not writable, it does nothing and shows no toast. A missing backup
     * gets a short failure toast, and any exception during the copy gets the long toast.
     */
    public static void restoreDatabase(Context context, String databaseFilename, String dateTime) {
        try {
            File sdCard = Environment.getExternalStorageDirectory();

            if (sdCard.canWrite()) {
                // Overwrites the live database file, the one backupDatabase copies, directly.
                String backupDBPath = AppUtils.getDownloadsDirectory() + "/vendor-backup-db/" + databaseFilename + "_" + dateTime;
                File currentDB = context.getDatabasePath(databaseFilename);
                File backupDB = new File(backupDBPath);

                if (backupDB.exists()) {
                    FileInputStream fromFile = new FileInputStream(backupDB);
                    FileOutputStream toFile = new FileOutputStream(currentDB);

                    FileChannel inChannel = fromFile.getChannel();
                    FileChannel outChannel = toFile.getChannel();
                    // Copies inChannel.size() bytes to offset 0 of the live database, which
                    // opening the FileOutputStream has already truncated.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                    inChannel.close();
                    outChannel.close();

                    toFile.close();
                    fromFile.close();

                    Toast.makeText(context, databaseFilename + "_" + dateTime + " imported Successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, databaseFilename + "_" + dateTime + " import failed.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {

            Toast.makeText(context, databaseFilename + " import failed.\n" +
                    "Copy the " + databaseFilename + " to the Download folder of the SD card and Retry.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the application label, or (unknown) when the label is null. If the package lookup
     * fails, it logs and returns an empty string.
     */
    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            CharSequence name = context.getPackageManager().getApplicationLabel(info.applicationInfo);
            appName = name != null ? name.toString() : "(unknown)";
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            log.error(e.getMessage());
        }

        return appName;
    }

    /**
     * Returns versionName as declared, or an empty string after logging a failed lookup.
     */
    public static String getAppVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            log.error(e.getMessage());
        }

        return version;
    }

    /**
     * Returns the integer versionCode as decimal text, or an empty string after a failed lookup.
     */
    public static String getAppVersionCode(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = Integer.toString(pInfo.versionCode);
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            log.error(e.getMessage());
        }
        return version;
    }

    /**
     * mkdirs returns true only when it had to create the folder, so the path is logged once, on
     * creation. The path is returned whether or not the folder exists.
     */
    public static String getDownloadsDirectory() {
        File documentsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (documentsPath.mkdirs()) {
            log.info("Downloads path :" + documentsPath);
        }

        return documentsPath.getPath();
    }

    /**
     * Checks Wi-Fi, then mobile data, then whatever network is active, so a connected network of
     * any other type also counts.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (isWifiConnected(context)) {
            return true;
        }

        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && mobileInfo.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Anything other than connected Wi-Fi, including no connection at all, is reported as Mobile.
     */
    public static String getConnectionType(Context context) {
        return (isWifiConnected(context)) ? "WIFI" : "Mobile";
    }
}
