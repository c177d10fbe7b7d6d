/*
 * Lets the user choose an app to share a file with, and gives Bluetooth a copy of the file under a
 * name ending in .zip. shareFile resolves the targets for the intent and shows them through
 * PackageNameAdapter. On a choice it either starts the chosen activity, or, for the Bluetooth
 * package, stores the intent in pendingIntent. sendPendingIntent copies the stream into the cache
 * directory, points the intent at the new name and starts it. The one shared instance carries
 * pendingIntent between these calls.
 */
package eu.alvavan.common.android.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import eu.alvavan.common.android.resources2.ResourceIds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareIntentHelper {

    /**
     * Singleton instance
     */
    private static ShareIntentHelper instance;
    /**
     * Logger
     */
    private Logger logger;
    /**
     * Holds the via Bluetooth pending intent
     */
    private Intent pendingIntent = null;


    private ShareIntentHelper() {
        logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ShareIntentHelper getInstance() {

        if (instance == null) {
            instance = new ShareIntentHelper();
        }

        return instance;
    }


    public void shareFile(final Context context, Intent intent) {

        final PackageManager packageManager = context.getPackageManager();

        // Looks up the share targets using a copy of the intent whose stream points to the zip variant of the file
        Uri stream = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
        String lastPathSegment = stream.getLastPathSegment();
        Intent tmp = (Intent) intent.clone();
        tmp.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + stream.getAuthority() + File.separator + lastPathSegment.concat(".zip")));

        final List<ResolveInfo> activities = packageManager.queryIntentActivities(tmp, 0);
        List<String> packageNames = extractPackageNames(activities);
        // The rows are built from activities in the same order, so the index the dialog passes as
        // which selects the matching ResolveInfo.
        PackageNameAdapter packageNameAdapter = new PackageNameAdapter(context, android.R.layout.select_dialog_item, android.R.id.text1, packageNames);

        new AlertDialog.Builder(context)
                .setTitle(ResourceIds.StringIds.Share_via)
                .setAdapter(packageNameAdapter, new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A package with several matching activities appears in several rows, and
                        // each row still maps to its own activity through this index.
                        ResolveInfo info = activities.get(which);
                        String packageName = info.activityInfo.packageName;
                        String className = info.activityInfo.name;

                        intent.setClassName(packageName, className);

                        if (packageName.equals("com.android.bluetooth")) {
                            // Bluetooth is sent the file under its zip name once the adapter is available
                            pendingIntent = intent;
                            // When the adapter is off, this asks for a 300-second discoverable
                            // mode with request code 1 and leaves the intent waiting in
                            // pendingIntent. Here the context must be an Activity for the cast to
                            // succeed.
                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                int duration = 300;
                                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
                                ((Activity) context).startActivityForResult(discoverableIntent, 1);
                            } else {
                                sendPendingIntent(context);
                            }

                        } else {
                            context.startActivity(intent);
                        }
                    }
                }).show();
    }


    /**
     * Does nothing until a Bluetooth share has stored an intent.
     */
    public void sendPendingIntent(Context context) {

        if (pendingIntent != null) {

            Uri streamUrl = (Uri) pendingIntent.getExtras().get(Intent.EXTRA_STREAM);
            String src = streamUrl.getLastPathSegment();
            Uri newUri = Uri.parse("content://" + streamUrl.getAuthority() + File.separator + src.concat(".zip"));

            try {
                // Copies the shared stream into the cache under its zip name
                InputStream inputStream = context.getContentResolver().openInputStream(streamUrl);
                OutputStream outputStream = new FileOutputStream(new File(context.getCacheDir() + File.separator + src.concat(".zip")));
                byte[] buffer = new byte[1024];
                // Reads up to 1024 bytes at a time until read returns -1. A 2500-byte stream is
                // written as 1024, 1024 and 452 bytes.
                for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
                    outputStream.write(buffer, 0, read);
                }
                inputStream.close();
                outputStream.close();

                // Removes any cache file under the original name. delete returns false when there
                // is none, and then nothing is logged.
                File file = new File(context.getCacheDir() + File.separator + src);
                if (file.delete()) {
                    logger.debug("Measurement file " + file.getName() + " deleted successfully.");
                }

                // Reached only after a full copy. If an exception is thrown, the intent is started
                // with its original stream.
                pendingIntent.putExtra(Intent.EXTRA_STREAM, newUri);
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage());
            } catch (IOException e) {
                logger.error(e.getMessage());
            }

            context.startActivity(pendingIntent);
        }
    }


    /**
     * Adds one entry per ResolveInfo in list order, so duplicates stay and indexes match the
     * input.
     */
    private List<String> extractPackageNames(List<ResolveInfo> resolveInfos) {
        List<String> packageNames = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            packageNames.add(info.activityInfo.packageName);
        }

        return packageNames;
    }

}
