/*
 * Shows a crash screen naming the app and offers two button handlers: one starts a log-report
 * intent, the other relaunches the app's launch activity in a fresh task and closes this screen.
 * The optional "authority.key" extra read in onCreate is passed on to the report intent. The
 * reportSent flag links the two handlers, so restarting without reporting first shows a hint
 * toast.
 */
package eu.alvavan.common.android.ui.exception;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.support.SupportMail;

/**
 * Activity for reporting errors. This activity contains two options: send a problem report and "restart".
 * Back button is disabled.
 */
public class ExceptionHandlerActivity extends BaseActivity {

	/**
	 * Set by onSendProblemReport even when no report intent could be built; onRestart reads it to
	 * decide whether to show the toast.
	 */
	private boolean reportSent = false;
	private String appName = "";
	private String authorityKey;
	
	@Override
	public void onCreate(Bundle units){
		super.onCreate(units);
		setContentView(LayoutIds.exception_handler_activity);

		appName = AppUtils.getAppName(this);
		String problem = String.format(getResources().getString(
				StringIds.App_Problem), appName);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Stays null when the intent carries no extras, and is handed to SupportMail as it is.
			authorityKey = extras.getString("authority.key");
		}

		TextView textViewProblem = (TextView) findViewById(UiIds.tv_problem);
		textViewProblem.setText(problem);
	}

	/**
	 * Left empty so back presses are swallowed and the user has to choose one of the two actions.
	 */
	@Override
	public void onBackPressed() {
	}

	public void onSendProblemReport(View view) {
		Intent intent = SupportMail.buildLogReportIntent(
				ExceptionHandlerActivity.this, 1, appName + " Problem Report",
				authorityKey);
		// A null intent starts nothing, yet reportSent is still set below.
		if (intent != null) {
			startActivity(intent);
		}
		reportSent = true;
	}

	public void onRestart(View view) {
		if (!reportSent) {
			Toast.makeText(ExceptionHandlerActivity.this,
					StringIds.Problem_Report_Path, Toast.LENGTH_LONG).show();
		}
		Intent intent = getBaseContext()
				.getPackageManager()
				.getLaunchIntentForPackage(
						getBaseContext().getPackageName());
		// NEW_TASK together with CLEAR_TASK discards the activities of the current task, this one
		// included, so the app starts again from its launch activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		ExceptionHandlerActivity.this.finish();
		reportSent = false;
	}
}
