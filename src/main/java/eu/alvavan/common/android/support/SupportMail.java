package eu.alvavan.common.android.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import eu.alvavan.common.android.resources2.ResourceIds;
import eu.alvavan.common.android.util.MimeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportMail {

    private static Logger log = LoggerFactory.getLogger(SupportMail.class);

    /**
     * Copies each found log file into the cache, keeping its name, and adds a URI only when the
     * copy exists; missing source files are just logged. When exactly one file was found, the
     * ACTION_SEND path is used with the last copy target, even if that copy failed. Otherwise the
     * multi builder is used, and it returns null when nothing was attached.
     */
    public static Intent buildLogReportIntent(Context context, int maxLogFileCount, String appName, String fileProviderAuthority) {
        List<File> logFiles = findLogFiles(context, maxLogFileCount);
        ArrayList<Uri> attachments = new ArrayList<>();
        File attachment = null;
        for (File logFile : logFiles) {
            if (logFile.exists()) {
                attachment = new File(context.getCacheDir() + File.separator + logFile.getName());
                copyFile(logFile, attachment);
                if (attachment.exists()) {
                    log.info("log report to be attached " + attachment.getName());
                    attachments.add(Uri.parse("content://" + fileProviderAuthority + File.separator + attachment.getName()));
                }
            } else {
                log.error("log report not found " + logFile.getAbsolutePath());
            }
        }

        Intent intent = null;

        String subject = appName;
        String message = "Steps to reproduce the problem:\n" +
                "1. ";
        if(logFiles.size() == 1 && attachment != null) {
            intent = buildSingleAttachmentEmail("support@vendor.example",subject , message, attachment.getName(), fileProviderAuthority, MimeType.TEXT_PLAIN);
        }
        else {
            intent = buildMultiAttachmentEmail("support@vendor.example", subject, message, attachments, MimeType.TEXT_PLAIN);
        }

        return intent;
    }

    /**
     * Lists the .log files in the app files directory, sorts them newest first and keeps the first
     * maxCount + 1. For example, maxCount 1 with files 1, 5 and 9 minutes old keeps the 1 and 5
     * minute ones.
     */
    private static List<File> findLogFiles(Context context, int maxCount) {
        List<File> result = new ArrayList<>();
        File files[] = context.getFilesDir().listFiles(SupportMail::isLogFile);

        Arrays.sort(files, SupportMail::compareByModified);

        int size = Math.min(maxCount + 1, files.length);

        for (int i = 0; i < size; i++) {
            File file = files[i];
            log.info("log file to be attached " + file.getName());
            result.add(file);
        }

        return result;
    }

    private static boolean isLogFile(File file) {
        log.debug("log file in the files directory of the app " + file.getName());

        return (file.getName().endsWith(".log"));
    }


    // Newest file first
    private static int compareByModified(File f1, File f2) {
        // The order is reversed: f1 modified at 100 ms and f2 at 200 ms give a positive result, so
        // f2 sorts first.
        Date d1 = new Date(f1.lastModified());
        Date d2 = new Date(f2.lastModified());
        return d2.compareTo(d1);
    }

    /**
     * Returns null for an empty list, otherwise an ACTION_SEND_MULTIPLE intent carrying the URIs
     * as EXTRA_STREAM.
     */
    public static Intent buildMultiAttachmentEmail(String mailAddress, String subject, String message, ArrayList<Uri> attachments, MimeType mime) {
        Intent mailIntent = null;
        if (!attachments.isEmpty()) {
            mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            mailIntent.setType(mime.getMimeType());

            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            mailIntent.putExtra(Intent.EXTRA_TEXT, message);
            mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }

        return mailIntent;
    }

    /**
     * Always returns an intent, and does not check that the named cache file exists.
     */
    public static Intent buildSingleAttachmentEmail(String mailAddress, String subject, String message, String attachment, String fileProviderAuthority, MimeType mime) {
        Intent mailIntent = new Intent( Intent.ACTION_SEND);
        mailIntent.setType(mime.getMimeType());

        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailAddress });
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mailIntent.putExtra(Intent.EXTRA_TEXT, message);
        mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + fileProviderAuthority + File.separator + attachment));

        log.info("created email intent for the file " + attachment);
        return mailIntent;
    }

    /**
     * Above 20,000,000 bytes it shows the Data_Base_is_too_big toast and returns null. A missing
     * file has length 0, so it passes that check and is logged in the else branch instead.
     * fullPathName names both the cache copy and the URI, so it must be a single path segment for
     * LogFileProvider's pattern to match.
     */
    public static Intent buildDatabaseEmail(Context context, String fullPathName, String subject, String fileProviderAuthority) {

        File dbFile = context.getDatabasePath(fullPathName);

        if (dbFile.length() > 20000000) {
            Toast.makeText(context, ResourceIds.StringIds.Data_Base_is_too_big, Toast.LENGTH_LONG).show();
            return null;
        }

        File attachment = null;
        if (dbFile.exists()) {
            attachment = new File(context.getCacheDir() + File.separator + fullPathName);
            if (attachment.exists()) {
                log.info("Deleting previous copied database");
                attachment.delete();
            }
            copyFile(dbFile, attachment);

            return buildSingleAttachmentEmail("support@vendor.example", subject, "" , fullPathName, fileProviderAuthority, MimeType.BIN);
        } else {
            log.error("Database not found " + dbFile.getAbsolutePath());
        }

        return null;
    }

    /**
     * Copies in 1 KB chunks until read returns no bytes. Returns null after logging an
     * IOException, but the callers in this class do not use the result.
     */
    private static File copyFile(File from, File to) {
        try {
            to.createNewFile();
            FileInputStream inStream = new FileInputStream(from);
            FileOutputStream outStream = new FileOutputStream(to);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            inStream.close();
            outStream.close();
        } catch (IOException e) {
            log.error("Error copying to {} : {} ", to.getPath(), e.getMessage());
            return null;
        }
        return to;
    }

}
