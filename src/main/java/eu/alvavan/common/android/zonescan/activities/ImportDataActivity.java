/*
 * Receives a content or file Uri from the launching intent, empties the cache directory and
 * chooses an action by the end of the file name. A .upc file is extracted and handed to the
 * firmware update screen, .kml and .kmz first open a project chooser, and .zbn, .zbz and .dst
 * (also wrapped in a .zip name) run an ImportTask; any other name relaunches the app. The opened
 * stream and the file name are kept in fields so the chooser callback can start the task later. A
 * valid imported date range starts the leak score calculation, and a selection status change
 * reruns the measurement period task, returning to the app when it reports an update.
 */
package eu.alvavan.common.android.zonescan.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import eu.alvavan.common.android.io.attachment.InputStreamAttachmentReader;
import eu.alvavan.common.android.io.download.ImportTask;
import eu.alvavan.common.android.model.calculation.LeakScoreCalculationTask;
import eu.alvavan.common.android.model.calculation.MeasurementPeriodTask;
import eu.alvavan.common.android.model.calculation.ResultCallback;
import eu.alvavan.common.android.model.selection.SelectionListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.android.zonescan.ZonescanResources.XmlIds;
import eu.alvavan.common.android.zonescan.dialogs.ProjectChooserDialog;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.units.UnitFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Activity handling imported data (firmware update, calibration sets, measurement data...).
 */
public class ImportDataActivity extends BaseActivity implements ImportTask.ImportListener, SelectionListener,
		ProjectChooserDialog.ProjectSelectionListener {
	/**
	 * Opened in importUri and read by startTask; kept across the project chooser dialog so a KML
	 * import can use it after a project is picked.
	 */
	private InputStream inputStream;
	private String fileName;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) // hide title
			getSupportActionBar().setDisplayShowTitleEnabled(false);

		initialize();
		handleIntent(getIntent());
	}

	private void initialize() {
		// Preference defaults and the unit system are set before any import, so values formatted
		// during import use the user's unit choice.
		PreferenceManager.setDefaultValues(this, XmlIds.app_preferences, true);
		UnitFormatter.getInstance().setUnitSystem(PrefsHelper.getUnitSystem(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Added here and removed in onPause, so onStatusChanged only arrives while the activity is
		// in the foreground.
		SelectionModel.getInstance().addSelectionListener(this);
	}

	private void handleIntent(Intent i) {
		if (i == null || i.getData() == null) return; // nothing to do here...

		clearCache();
		importUri(i.getData());
	}

	/** Removes all files from the cache directory. */
	private void clearCache() {
		try {
			FileUtils.cleanDirectory(getCacheDir());
		} catch (IOException e) {
			// A failed clean is only printed; the import goes on with whatever is left in the
			// cache.
			e.printStackTrace();
		}
	}

	private void importUri(Uri uri) {
		String scheme = uri.getScheme();

		// Uris with any other scheme fall through and nothing is done.
		if (ContentResolver.SCHEME_CONTENT.equals(scheme) ||
				ContentResolver.SCHEME_FILE.equals(scheme)) {
			// attachment or download, try to handle it
			try {
				inputStream = getContentResolver().openInputStream(uri);
				// A null stream ends the import without returning to the app.
				if (inputStream == null) return;

				// Content Uris give a lowercased name, so 'DATA.ZBN' matches '.zbn'; file Uris
				// keep their case, so 'DATA.ZBN' given as a file Uri matches no extension and
				// leads to returnToApp.
				fileName = getDisplayName(uri);

				if (fileName.endsWith(".upc")) { // firmware update file, write file and launch dedicated activity
					InputStreamAttachmentReader attReader = new InputStreamAttachmentReader(this, inputStream, fileName);
					List<File> files = attReader.getAttachments();
					// Exactly one extracted file is required; a null list, zero files or several
					// files log an error and leave the activity open.
					if (files != null && files.size() == 1) {
						Intent i = new Intent();
						i.setClass(this, LinkFirmwareUpdateActivity.class);
						// The extra key 'upcFilePath' is what LinkFirmwareUpdateActivity reads
						// when the link is ready and when the update starts.
						i.putExtra("upcFilePath", files.get(0).getAbsolutePath());
						startActivity(i);
						finish();
					} else {
						logger.error("could not create temp file for " + fileName);
						return;
					}
				} else if (fileName.endsWith(".kml") || fileName.endsWith(".kmz")) {
					// A KML import needs a target project, so the task starts later from
					// onProjectSelected, using the stream opened here.
					showImportDialog();
				} else {
					// trim known extensions
					if (fileName.endsWith(".zip")) fileName = trimToExtension(fileName);

					// other files (calibration set, measurement data) are imported by a task
					if (fileName.endsWith(".zbn") || fileName.endsWith(".zbz") || fileName.endsWith(".dst")) {
						// Example: 'data.zbn.zip' is trimmed to 'data.zbn' and imported with the
						// measurements description, while 'x.dst' uses the logger sets
						// description.
						startTask(fileName.endsWith(".dst")
									? StringIds.Import_Logger_Sets
									: StringIds.Receive_Measurements);
					} else {
						// something else, return to app...
						returnToApp();
					}
				}
			} catch (Exception e) {
				// Any exception is logged, and the activity stays where it is without returning to
				// the app.
				logger.error("Error importing attachment" + e.getMessage());
			}
		}
	}

	/** Trims file name to relevant extension. */
	private String trimToExtension(String fileName) {
		// Cuts everything after the first '.zbn' or '.zbz', so 'a.zbn.zip' becomes 'a.zbn'; a .zip
		// name containing neither stays unchanged and later leads to returnToApp.
		if (fileName.contains(".zbn"))
			fileName = fileName.substring(0, fileName.indexOf(".zbn") + 4);
		if (fileName.contains(".zbz"))
			fileName = fileName.substring(0, fileName.indexOf(".zbz") + 4);
		return fileName;
	}

	/**
	 * @return last path segment for file Uris, otherwise the lowercase DISPLAY_NAME of the given Uri
	 */
	private String getDisplayName(Uri uri) {
		// File Uris return the last path segment as it is, without lowercasing.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getLastPathSegment();
		}

		String displayName = "";
		Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
				null, null, null);
		if (cursor != null) {
			// Only the first row is read, and the cursor is closed right after reading.
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			displayName = cursor.getString(columnIndex);
			cursor.close();
		}

		return displayName.toLowerCase();
	}

	/**
	 * Go back to base activity.
	 */
	private void returnToApp() {
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// If the package has no launch intent, nothing is started and this activity stays open.
		if (launchIntent != null) {
			// NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task and
			// drops the existing back stack.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(launchIntent);
			finish(); // we're done with this activity
		}
	}

	private void showImportDialog() {
		new ProjectChooserDialog(this).setListener(this).show();
	}

	private void startTask(int descrResId) {
		// Depends on the inputStream and fileName fields, so importUri must have run before this.
		InputStreamAttachmentReader attachmentReader =
				new InputStreamAttachmentReader(this, inputStream, fileName);
		new ImportTask(this, attachmentReader, descrResId)
		.setListener(this)
		.execute();
	}

	@Override
	public void onImportFinished(Bundle result, Date[] dateRange) {
		// A missing range, or one whose start is later than its end, counts as nothing imported
		// and returns to the app.
		if (dateRange == null || dateRange[0].after(dateRange[1])) {
			returnToApp();
			return;
		}
		importDateRange(dateRange);
	}

	/** Starts the calculation task for the imported date range. */
	private void importDateRange(Date[] dateRange) {
		if (dateRange == null) return;
		// Leak scores are skipped unless the app matches the ZONESCAN_SMART scan mode.
		new LeakScoreCalculationTask(SelectionModel.getInstance().getProjectId(), this, true)
				.setSkipLeakScores(!AppUtils.matchesAppName(this, AppUtils.ScanMode.ZONESCAN_SMART))
				.execute(dateRange);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SelectionModel.getInstance().removeSelectionListener(this);
	}

	@Override
	public void onBackPressed() {
		// Back never just finishes; it always relaunches the app in a fresh task.
		returnToApp();
	}

	@Override
	public void onProjectSelected(Project2 target) {
		// The chosen project is not passed on; the task uses the stream and name stored by
		// importUri.
		startTask(StringIds.Import_KML);
	}

	@Override
	public void onStatusChanged(int projectId) {
		// Runs with force update set; only a result whose UPDATED_KEY is true returns to the app,
		// and otherwise the activity stays.
		new MeasurementPeriodTask(projectId, this).setForceUpdate(true)
				.setListener(new ResultCallback() {
					@Override
					public void onResult(Bundle result) {
						if (result != null && result.getBoolean(MeasurementPeriodTask.UPDATED_KEY))
							ImportDataActivity.this.returnToApp();
					}
				})
				.execute();
	}

	@Override
	public void onCounterChanged(int projectId, int counter) { }

	@Override
	public void onValueChanged(int polId, int sensorId, Double value) { }

	@Override
	public void onNameChanged(int polId, String name) { }
}
