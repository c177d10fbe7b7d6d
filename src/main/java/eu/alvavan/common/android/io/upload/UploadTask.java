/*
 * Base for background upload or share jobs that show a progress dialog while performUpload runs on
 * the worker thread. Any Throwable it throws is kept and shown in an error dialog afterwards.
 * Subclasses override performUpload and may override showResult. Setters return this, so they
 * chain before execute.
 */
package eu.alvavan.common.android.io.upload;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import eu.alvavan.common.android.io.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadTask extends AsyncTask<Void, Void, Void> {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	public interface Listener {
		void onSuccess();
		void onFailure(String errorText);
	}

	private final WeakReference<Context> contextRef;
	private ProgressDialog progressDialog;
	private Throwable error;
	private Listener listener;
	/**
	 * Only 1 selects the upload title; the default of 0 and every other value select the share
	 * title.
	 */
	private int mode;

	public UploadTask(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	public UploadTask setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	public UploadTask setMode(int mode) {
		this.mode = mode;
		return this;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = new ProgressDialog(contextRef.get());

		// mode 1 is an upload, any other mode a share
		progressDialog.setTitle(mode == 1 ? 
				R.string.Preparing_Upload : R.string.Preparing_Share);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			performUpload();
		} catch (Throwable e) {
			error = e;
		}
		return null;
	}

	/**
	 * Without an override nothing runs and no error is recorded.
	 */
	protected void performUpload() {
		// override me
	}

	@Override
	protected void onPostExecute(Void result) {
		showResult(result);
	}

	/**
	 * Dismisses the progress dialog first, then shows the error dialog if performUpload threw.
	 */
	protected void showResult(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();

		// alert dialog: upload error
		if (error != null) {
			final String errorMessage = error.getLocalizedMessage();
			AlertDialog.Builder dialog = new AlertDialog.Builder(contextRef.get());
			dialog.setTitle(R.string.Could_not_upload)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(errorMessage)
					.setPositiveButton(android.R.string.ok, (di, i) -> {
						handleErrorClick(errorMessage, di, i);
					}).create().show();
		}

		// callback to caller...
		if (listener != null) {
			listener.onSuccess();
		}
	}

	/**
	 * onFailure is called only when the user taps OK on the error dialog.
	 */
	private void handleErrorClick(String errorMessage, DialogInterface di, int i) {
		if (listener != null) {
			listener.onFailure(errorMessage);
		}
	}

}
