/*
 * Background task that exports measurements for the given dates through DataExporter and offers
 * the resulting zip as an email attachment. onPreExecute shows a progress dialog and registers the
 * task as the exporter's progress listener. doInBackground runs the export; the onProgress
 * callbacks publish progress to the dialog, and onError stores any failure. onPostExecute
 * dismisses the dialog and then shows, in this order of precedence, an error dialog, an
 * attachment-size warning or the share intent. The Context is held weakly.
 */
package eu.alvavan.common.android.io.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import eu.alvavan.common.android.share.ShareIntentHelper;
import eu.alvavan.common.android.support.SupportMail;
import eu.alvavan.common.android.util.MimeType;
import eu.alvavan.common.android.io.R;
import eu.alvavan.common.android.io.export.DataExporter;
import eu.alvavan.common.android.io.prefs.PrefKeys;
import eu.alvavan.common.android.model.selection.SelectionModel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareMeasurementsTask extends AsyncTask<Date, Integer, Integer>
		implements DataExporter.ProgressListener {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Held weakly so a running task does not keep the screen that started it alive.
	 */
	private WeakReference<Context> contextRef;

	private ProgressDialog progressDialog;

	private String recipient;

	/**
	 * Set by the exporter through onError and read in showResult, where it takes precedence over
	 * any result.
	 */
	private Throwable error;

	private DataExporter exporter;

	private Intent resultIntent;

	/**
	 * Reset in onPreExecute and set only when an oversized export file was deleted.
	 */
	private boolean attachmentExceeded = false;

	/**
	 * Last value reported by the exporter; doInBackground returns it as the task result.
	 */
	private int progress = 0;

	public ShareMeasurementsTask(Context context, String recipient,
			Integer projectId, Integer areaId) {
		contextRef = new WeakReference<>(context);
		this.recipient = recipient;
		exporter = new DataExporter(context);
		// Pipes are left out of the export; project and area ids are passed through as given.
		exporter.setProjectId(projectId).setAreaId(areaId)
				.setIncludePipes(false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		exporter.setProgressListener(this);
		attachmentExceeded = false;
		progressDialog = new ProgressDialog(contextRef.get());
		progressDialog.setTitle(contextRef.get().getResources()
				.getString(R.string.Share_Measurements));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(Date... requestDates) {
		return shareData(requestDates);
	}

	@Override
	protected void onPostExecute(Integer result) {
		showResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}

	protected Integer shareData(Date... mailDates) {
		// With no dates the task returns -1 and exports nothing; showResult still dismisses the
		// dialog, and with no intent nothing is shared.
		if (mailDates.length == 0) {
			return -1;
		}
		// The maximum is the number of dates plus two, so three dates give a scale of 0 to 5.
		progressDialog.setMax(mailDates.length + 2);

		// The last argument is treated as the end of the range, and only it is saved as
		// lastShareDate after a successful export.
		Date last = mailDates[mailDates.length - 1];
		log.info("Sharing data from {} until {}", mailDates[0], last);

		File result = exporter.export(mailDates);
		if (result != null && result.exists()) {
			// fileSizeMb rounds down, so a file is accepted while under 52,428,800 bytes;
			// 52,428,799 bytes give 49 and pass, while 52,428,800 bytes give 50 and are rejected.
			if (fileSizeMb(result) < 50) {
				SelectionModel.getInstance().setProjectProperty(
						PrefKeys.lastShareDate, last);
				resultIntent = SupportMail.buildSingleAttachmentEmail("",
						result.getName(), "", result.getName(), recipient,
						MimeType.ZIP);
			} else {
				// If deletion fails, attachmentExceeded stays false and no intent is built, so
				// showResult shows nothing.
				if (result.delete()) {
					log.debug("Attachment deleted for exceeding the limit :"
							+ result.getAbsolutePath());
					attachmentExceeded = true;
				}
			}
		}
		return progress;
	}

	private void showAttachmentSizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
		builder.setTitle(R.string.Share_Measurements)
				.setMessage(R.string.Email_Measurements_AttachmentSize)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private long fileSizeMb(File file) {
		// Integer division floors twice; for example, 3,000,000 bytes give 2 rather than 2.86.
		return file.length() / 1024L / 1024L;
	}

	protected void updateProgress(Integer... values) {
		super.onProgressUpdate(values);
		// Only the first published value is used; onProgress always publishes exactly one.
		progressDialog.setProgress(values[0]);
	}

	protected void showResult(Integer result) {
		super.onPostExecute(result);
		progressDialog.dismiss();

		if (error != null) {
			String errorMsg = error.getLocalizedMessage();
			// getLocalizedMessage may return null, in which case the exception's class name is
			// shown instead.
			if (errorMsg == null) {
				errorMsg = error.getClass().getName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
			builder.setTitle(R.string.Could_not_send)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(errorMsg)
					.setPositiveButton(android.R.string.ok, null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (attachmentExceeded) {
				showAttachmentSizeDialog();
			} else if (resultIntent != null) {
				ShareIntentHelper.getInstance().shareFile(contextRef.get(),
						resultIntent);
			}
		}
	}

	@Override
	public void onProgress(int progress) {
		this.progress = progress;
		publishProgress(this.progress);
	}

	@Override
	public void onError(Exception error) {
		this.error = error;
	}

}
