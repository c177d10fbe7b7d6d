/*
 * Shows the app's support menu and runs the chosen action. The actions are sending a problem
 * report or the database by email, saving or restoring a database backup, showing the about
 * dialog, or opening a web contact page. All buttons share one click listener that dispatches on
 * view id, and every action first dismisses this dialog and then works with its context. The
 * import button is only wired when an importable database exists.
 */
package eu.alvavan.common.android.ui.support;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.util.AppUtils;

/**
 * Contains everything support related.
 */
public class SupportDialog extends Dialog implements View.OnClickListener {

	/**
	 * Passed on to the problem report and database share calls.
	 */
	private String appName;

	public SupportDialog(Context ctx, String appName) {
		super(ctx);
		this.appName = appName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
		setContentView(UiResources.LayoutIds.dialog_app_support);

		Button bProblemReport = (Button) findViewById(UiResources.UiIds.bSendProblemReport);
		Button bSendDb = (Button) findViewById(UiResources.UiIds.bSendDb);
		Button bAbout = (Button) findViewById(UiResources.UiIds.bAbout);
		Button bAdditionalHelp = (Button) findViewById(UiResources.UiIds.bAdditionalHelp);
		Button bImportDb = (Button) findViewById(UiResources.UiIds.bImportDb);
		Button bExportDb = (Button) findViewById(UiResources.UiIds.bSaveDb);

		bExportDb.setOnClickListener(this);
		bAdditionalHelp.setOnClickListener(this);
		bProblemReport.setOnClickListener(this);
		bSendDb.setOnClickListener(this);
		bAbout.setOnClickListener(this);

		// Unless an importable database is found, the import button keeps its layout-defined
		// visibility and gets no listener.
		if (LoggerUtils.hasImportableDatabase(getContext())) {
			bImportDb.setVisibility(View.VISIBLE);
			bImportDb.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();

		if (id == UiResources.UiIds.bSendProblemReport) {
			sendProblemReport();

		} else if (id == UiResources.UiIds.bSendDb) {
			sendDatabase();

		} else if (id == UiResources.UiIds.bAbout) {
			showAbout();

		} else if (id == UiResources.UiIds.bAdditionalHelp) {
			openContactPage();

		} else if (id == UiResources.UiIds.bSaveDb) {
			saveDatabase();

		} else if (id == UiResources.UiIds.bImportDb) {
			importDatabase();
		}

	}


	/**
	 * Sends an E-Mail with the log file of the app.
	 */
	private void sendProblemReport() {
		closeDialog();
		AppUtils.sendProblemReport(getContext(), appName);
	}

	/**
	 * Sends an E-Mail with the database backup.
	 */
	private void sendDatabase() {
		closeDialog();
		AppUtils.shareDatabase(getContext(), AppSettings.getDatabaseFileName(getContext()), appName);
	}

	/**
	 * Saves the database backup to the Downloads directory.
	 */
	private void saveDatabase() {
		closeDialog();
		String name = AppSettings.getDatabaseFileName(getContext());
		String version = AppSettings.getDatabaseVersion();
		// The success toast names the backup as the database name and version joined by an
		// underscore. Nothing is shown when the backup returns false.
		if (AppUtils.backupDatabase(getContext(), name, version)) {
			String message = name + "_" + version + " saved to Downloads-->DB directory successfully.";
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Show the about dialog
	 */
	private void showAbout() {
		closeDialog();
		// The about dialog gets this dialog's context, which is still read after dismiss.
		new AboutDialog(getContext()).show();
	}

	/**
	 * Close the support dialog and open a browser to the contact page.
	 */
	private void openContactPage() {
		closeDialog();
		// A view intent on a web address leaves the choice of app to the system; it is started
		// from the dialog's context.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("http://www.vendor.example/connect/kontakt/");
		intent.setData(uri);
		getContext().startActivity(intent);
	}

	/**
	 * Replaces current database of the registered app with one of the downloads folder.
	 */
	private void importDatabase() {
		closeDialog();
		// Uses the same sources for the file name and version as saveDatabase.
		AppUtils.restoreDatabase(getContext(), AppSettings.getDatabaseFileName(getContext()), AppSettings.getDatabaseVersion());
	}



	/**
	 * Every action calls this first, so the support dialog is closed before its work starts.
	 * getContext() is still used for the action after dismissal.
	 */
	private void closeDialog() {
		dismiss();
	}

}
