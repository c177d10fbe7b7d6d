/*
 * Exports a project's data for the given dates into a file and uploads it as a multipart POST to
 * the configured server. A progress dialog is shown while this happens. The task runs in the
 * AsyncTask order: onPreExecute shows the dialog, doInBackground builds the URL, exports and
 * sends, and onPostExecute reports the result. The worker thread hands its outcome over through
 * the error and responseLines fields rather than through the Integer result. onPostExecute shows
 * an error dialog, a success toast or a warning dialog, and the ResultListener is called directly
 * or from a dialog's OK button.
 */
package eu.alvavan.common.android.io.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.util.MimeType;
import eu.alvavan.common.android.io.R;
import eu.alvavan.common.android.io.export.DataExporter;
import eu.alvavan.common.android.io.http.HttpMethod;
import eu.alvavan.common.android.io.http.HttpRequest;
import eu.alvavan.common.android.io.prefs.PrefKeys;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.selection.SelectionModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The Date parameters are the export ranges, the Integer progress values feed the dialog, and the
 * Integer result is not used to report the outcome.
 */
public class ChunkUploadTask extends AsyncTask<Date, Integer, Integer> implements DataExporter.ProgressListener {

	public interface ResultListener {
		void onSuccess();
		void onFailure(String error);
		void onWarnings(List<String> warnings);
	}

	protected Logger logger = LoggerFactory.getLogger(getClass());

	private WeakReference<Context> contextRef;
	private ProgressDialog progressDialog;
	/**
	 * Set by the catch in doInBackground or by onError; when non-null, onPostExecute shows the
	 * failure dialog instead of the success handling.
	 */
	private Throwable error;
	/**
	 * Stays null until a response is read; its first line is the status word and any further lines
	 * are warnings.
	 */
	private List<String> responseLines;

	private DataExporter fileBuilder;
	private String projectName;
	private ResultListener listener;

	public ChunkUploadTask(Context context, Integer projectId, Integer areaId,
			boolean surveySelected) {
		this.contextRef = new WeakReference<Context>(context);
		this.fileBuilder = new DataExporter(context);
		this.fileBuilder
				.setProjectId(projectId)
				.setAreaId(areaId)
				.setIncludePipes(surveySelected);

		// When no project is found, projectName stays null.
		Project project = (Project) SelectionModel.getInstance()
				.getProjectRepository().getEntity(projectId);
		if (project != null) {
			projectName = project.getZsNetName();

			// without a net name, fall back to the saved server project
			// and then to the local project name
			if (projectName == null) {
				projectName = AppSettings.getStringPreference(
						context, "server.project");
				if (projectName.isEmpty()) {
					projectName = project.getName();
				}
			}
		}
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Registered here so that exporter errors reach onError during the export in
		// doInBackground.
		fileBuilder.setProgressListener(this);

		this.progressDialog = new ProgressDialog(this.contextRef.get());
		String msg = this.contextRef.get().getResources().getString(
				R.string.Export_Project);
		this.progressDialog.setMessage(msg);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A null format hides the current/maximum count text under the bar.
		this.progressDialog.setProgressNumberFormat(null);
		this.progressDialog.show();
	}

	@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
	@Override
	protected Integer doInBackground(Date... ranges) {

		File file = null;
		// With no dates, nothing is exported and no error is set, so onPostExecute shows neither a
		// dialog nor a toast.
		if (ranges.length == 0)
			return -1;

		HttpRequest service = null;
		try {
			Context context = this.contextRef.get();
			String url = AppSettings.getStringPreference(
					context, "server.address");
			String username = AppSettings.getStringPreference(
					context, "server.user");
			String password = AppSettings.getStringPreference(
					context, "server.password");
			// Lowercasing happens before the scheme check so that an upper-case scheme still
			// matches; the path and query appended later are not lowercased.
			url = url.toLowerCase();
			if (!url.endsWith("/")) {
				url = url + '/';
			}
			if (!url.startsWith("https://") && !url.startsWith("http://")) {
				url = "https://" + url;
			}

			url += "ZonescanNet/ChunkFileImport";
			url += "?project="
					+ URLEncoder.encode(this.projectName, "UTF-8");
			url += "&startLeakCalculation=true";
			url += "&user=" + URLEncoder.encode(username, "UTF-8");
			url += "&code=" + password;

			// The last date marks the end of the range and is stored as the last upload date only
			// after a response below 400.
			Date endDate = ranges[ranges.length - 1];
			file = fileBuilder.export(ranges);
			// If the export produced no file, no request is sent and responseLines stays null, so
			// only an error recorded by onError leads to a dialog.
			if (file.exists()) {

				// switch to ui thread and set remaining text
				((Activity) this.contextRef.get())
						.runOnUiThread(() -> {
							updateUploadMessage();
						});
				// the password is left out of the log
				logger.info(
						"Uploading data over {} from {} until {} to: {} ",
						AppUtils.getConnectionType(context),
						ranges[0], endDate, url.substring(0, url.indexOf("&code=")));

				// add header to service and create connection

				service = new HttpRequest(url, HttpMethod.POST,
						"UTF-8", MimeType.MULTIPART_FORM_DATA)
						.addHeader("app-name",
								AppUtils.getAppName(context))
						.addHeader("app-version",
								AppUtils.getAppVersionName(context))
						.addHeader("app-version-code",
								AppUtils.getAppVersionCode(context))
						.addHeader("api-version", "1")
						.addHeader("Accept-Language", Locale.getDefault().toString())
						.open();
				service.addFilePart(file.getName(), file);

				// finalize multi-part body and send data
				HttpURLConnection httpResponse = service.finish();
				// The response is read before its status is checked; readResponse takes the error
				// stream for codes of 400 and above, so the server's message becomes the first
				// line.
				this.responseLines = readResponse(httpResponse);

				// read response code and error data
				if (httpResponse.getResponseCode() >= 400) {
					// For example, a 500 response with an empty body gives the message "Upload
					// failed: 500".
					String detail = responseLines.isEmpty()
							? String.valueOf(httpResponse.getResponseCode())
							: this.responseLines.get(0);
					logger.error("Upload failed: " + detail);
					throw new IOException("Upload failed: " + detail);
				}

				// store last upload date
				SelectionModel.getInstance().setProjectProperty(PrefKeys.lastUploadDate, endDate);
			}
		} catch (Throwable e) {
			logger.error("Upload failed: " + ExceptionUtils.getStackTrace(e));
			this.error = e;
		} finally {
			if (service != null)
				service.disconnect();
		}
		// Always -1; the outcome is carried by error and responseLines.
		return -1;
	}

	private void updateUploadMessage() {
		String msg = this.contextRef.get().getResources().getString(
				R.string.Upload_Project);
		this.progressDialog.setMessage(msg);
	}

	/**
	 * Returns an empty list when the connection offers no stream; lines are decoded with the
	 * platform default charset.
	 */
	private List<String> readResponse(HttpURLConnection httpResponse)
			throws IOException {

		List<String> lines = new ArrayList<String>();
		InputStream input = null;

		if (httpResponse.getResponseCode() >= 400) {
			input = httpResponse.getErrorStream();
		} else {
			input = httpResponse.getInputStream();
		}
		if (input != null) {

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(input));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
		}
		return lines;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Only the first value is used, as the bar's progress.
		this.progressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// The dialog is dismissed before any result dialog or toast is shown.
		this.progressDialog.dismiss();

		// alert dialog: upload error
		if (error != null) {
			final String errorMessage = error.getLocalizedMessage();
			AlertDialog.Builder dialog = new AlertDialog.Builder(contextRef.get());
			dialog.setTitle(R.string.Could_not_upload)
					.setIcon(R.drawable.status_error)
					.setMessage(errorMessage)
					.setPositiveButton(android.R.string.ok, (di, i) -> {
						handleErrorClick(errorMessage, di, i);
					}).create().show();
		}

		// toast: upload success
		else if (this.responseLines != null && !this.responseLines.isEmpty()) {
			String msg = this.contextRef.get().getResources().getString(
					R.string.Alvavan_cloud_upload_success);
			Toast.makeText(this.contextRef.get(), msg, Toast.LENGTH_LONG)
					.show();

			// A first line other than OK or WARN still gets the success toast, but no listener
			// call and no dialog.
			String code = this.responseLines.get(0);
			if ("OK".equalsIgnoreCase(code)) {
				if (listener != null)
					listener.onSuccess();

				// alert dialog: upload success, but with some warnings on server
			} else if ("WARN".equalsIgnoreCase(code)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(contextRef.get());
				dialog.setTitle(R.string.Alvavan_cloud_upload)
						.setIcon(R.drawable.status_warning)
						.setMessage(R.string.Alvavan_cloud_upload_warning)
						.setPositiveButton(android.R.string.ok,
								this::handleWarningClick)
						.create()
						.show();
			}
		}
	}

	private void handleErrorClick(String errorMessage, DialogInterface di, int i) {
		if (listener != null)
			listener.onFailure(errorMessage);
	}

	private void handleWarningClick(DialogInterface dialog, int which) {
		if (listener != null)
			listener.onWarnings(this.responseLines.subList(1, responseLines.size()));
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onError(Exception e) {
		// Records the exporter failure for onPostExecute; a later exception caught in
		// doInBackground replaces it.
		logger.error("Building zbn/zbz failed: " + ExceptionUtils.getStackTrace(e));
		error = e;
	}

}
