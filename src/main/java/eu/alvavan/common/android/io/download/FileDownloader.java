/*
 * Downloads a URL into a folder below the public Downloads directory through the system
 * DownloadManager, and reports progress to a listener. The constructor registers a receiver for
 * download-complete broadcasts. startDownload enqueues the request and records its id, and the
 * receiver reacts only to a broadcast carrying that id. On completion the receiver reads the
 * status row: it calls the onDownloaded hook, then reports SUCCESS and the file, or it reports
 * FAILURE. cancel removes the enqueued download, and unregister releases the receiver from the
 * context.
 */
package eu.alvavan.common.android.io.download;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloader {

	protected Logger log = LoggerFactory.getLogger(getClass());

	private DownloadListener listener;
	/**
	 * Null until startDownload enqueues a request; cancel and the receiver do nothing while it is
	 * null.
	 */
	private Long downloadId;
	/**
	 * Assigned in startDownload at the same time as downloadId, so cancel can rely on it once
	 * downloadId is set.
	 */
	private DownloadManager downloadManager;
	private BroadcastReceiver receiver;
	private Context context;

	public FileDownloader(Context context, DownloadListener listener) {
		this.context = context;
		this.listener = listener;
		registerReceiver();
	}

	private void registerReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

					// get the refid from the download manager
					long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

					// fetch entry in download manager
					Query query = new Query();
					query.setFilterById(referenceId);
					// A broadcast for any other download id, or one arriving before a download was
					// started, is ignored.
					if (downloadManager != null && downloadId != null && referenceId == downloadId.longValue()) {
						Cursor c = downloadManager.query(query);
						// An empty cursor, for example after cancel removed the row, reports
						// nothing.
						if (c.moveToFirst()) {
							int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
							if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
								String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
								log.info("Downloaded file URI : " + localUri);
								// Returns without any listener call; the cursor is closed here
								// because the early return skips the close below.
								if (localUri == null) {
									c.close();
									return;
								}
								File file = new File(Uri.parse(localUri).getPath());
								if (file.exists()) {
									// The hook runs before the listener sees SUCCESS, so a
									// subclass can process the file first.
									onDownloaded(file);
									listener.onStatusChanged(DownloadStatus.SUCCESS);
									listener.onFileReady(file);
								} else {
									listener.onStatusChanged(DownloadStatus.FAILURE);
								}
							}
							// Statuses other than successful or failed, such as paused, produce no
							// status change.
							if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
								listener.onStatusChanged(DownloadStatus.FAILURE);
							}
						}
						c.close();
					}
				}
			}
		};
		context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void unregister() {
		// make sure the receiver is not currently deregistered
		try {
			// Nulling the receiver makes a second call do nothing; an IllegalArgumentException
			// from an unregistered receiver is swallowed.
			if (receiver != null) {
				log.info("un-registering broadcast receiver");
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (IllegalArgumentException e) {
			// ignore
		}
	}

	public void cancel() {
		// downloadId is kept after removal, so each further call removes the same id and reports
		// ABORTED again.
		if (downloadId != null) {
			downloadManager.remove(downloadId);
			listener.onStatusChanged(DownloadStatus.ABORTED);
		}
	}

	protected void onDownloaded(File file) {
		// do nothing, this method should be overridden
	}

	public void startDownload(String url, String downloadPath, String targetFilename) {
		// A null URL or a directory that cannot be created is only logged; the listener gets no
		// status.
		if (url == null) {
			log.error("downloadUrl is null");
			return;
		}

		File downloadDir = new File(downloadPath);
		if (!downloadDir.exists()) {
			if (!downloadDir.mkdirs()) {
				log.error("Could not create download path" + downloadPath);
				return;
			}
		}

		// create the download request
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Request r = new Request(Uri.parse(url));
		// The path below the public Downloads directory, in which downloadPath must lie; since
		// Android 10 only a standard directory is accepted as the directory type, so the rest of
		// the path goes into the sub-path.
		String ending = downloadPath.substring(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath().length());
		// With Downloads at /sdcard/Download and downloadPath /sdcard/Download/maps, ending is
		// "/maps" and the sub-path is "/maps/a.zip".
		r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, ending + File.separator + targetFilename);
		// The notification title drops the last extension, e.g. "map.v2.zip" gives "map.v2".
		r.setTitle(stripExtension(targetFilename));
		r.allowScanningByMediaScanner();
		r.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// Overwrites any earlier id, so a download still running from a previous call is no longer
		// tracked.
		downloadId = downloadManager.enqueue(r);

		log.info("Downloading {} to {}", url, downloadPath);
		listener.onStatusChanged(DownloadStatus.IN_PROGRESS);
	}

	private String stripExtension(String file) {
		int dot = file.lastIndexOf('.');
		if (dot < 0) {
			return file;
		}
		return file.substring(0, dot);
	}

	/**
	 * onStatusChanged is called for each reported state; onFileReady is called only after a
	 * SUCCESS status.
	 */
	public interface DownloadListener {
		void onStatusChanged(DownloadStatus status);

		void onFileReady(File file);
	}

}
