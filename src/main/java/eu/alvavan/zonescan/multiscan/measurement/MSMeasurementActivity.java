/*
 * Measurement screen that either shows NewMeasurementFragment to program a correlation or, when
 * onlyProgram is false, goes straight to a measurement. When the fragment reports a start, the
 * start time is written into the selected project's SyncSettings. MSMeasurementStartActivity is
 * then opened with request code 1, and an OK result from it starts the measurement. Back with an
 * empty back stack starts a new navigation activity.
 */
package eu.alvavan.zonescan.multiscan.measurement;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.correlation.measurement.NewMeasurementFragment;
import eu.alvavan.common.android.zonescan.correlation.AbstractCorrelationActivity;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;
import eu.alvavan.zonescan.multiscan.R;
import eu.alvavan.zonescan.multiscan.settings.MSMeasurementStartActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * Container for measurement sub fragments
 */
public class MSMeasurementActivity extends AbstractCorrelationActivity implements NewMeasurementFragment.SettingsListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize default preferences from xml-file
        PreferenceManager.setDefaultValues(this, R.xml.ms_sync_correlation_pref, true);
    }

    @Override
    public void restartApp() {
        startActivity(new Intent(this, MSNavigationActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isBackStackEmpty()) {
            restartApp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void setupToolbar() {
        // onlyProgram is the inherited flag; when it is false, startMeasurement(false) runs at
        // once and no fragment is shown.
        if (onlyProgram) {
            replaceFragmentWithoutExtras(R.id.fl_measurement, new NewMeasurementFragment(), true, false);
        } else {
            startMeasurement(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches showLoggerSetup; a cancelled result leaves the activity where it
        // is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startMeasurement(onlyProgram);
        }
    }

    @Override
    public void onCorrelationStart(int minutes, boolean quickMeasurement) {
        logger.info("Start new recording in " + minutes + " min - isQuickMeasurement :" + quickMeasurement);
        // The inherited fields are set before the settings are saved and the setup screen opens.
        this.deploymentPending = quickMeasurement;
        this.startInMinutes = minutes;
        prepareRecording(startInMinutes);
        showLoggerSetup();
    }

    private void prepareRecording(int minutes) {
        // prepare SyncSettings
        SyncSettings syncSettings = new SyncSettings();
        // Settings are loaded for the selected project and saved back under the same id, with
        // noise off and correlation on.
        syncSettings.load(SelectionModel.getInstance().getProjectId());

        syncSettings.setNoiseEnabled(false);

        syncSettings.setCorrelationActive(true);

        syncSettings.setCorrelationStart(computeStartTime(minutes));
        syncSettings.save(SelectionModel.getInstance().getProjectId());
    }

    /**
     * Adds the minutes to now and zeroes seconds and milliseconds, so 10:07:42.500 plus 5 gives
     * 10:12:00.000. Zero minutes gives the start of the current minute, which is already past.
     */
    private Date computeStartTime(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private void showLoggerSetup() {
        startActivityForResult(new Intent(this, MSMeasurementStartActivity.class), 1);
    }

    @Override
    public void onSettingsRequested() {
        // NOP
    }

    @Override
    public void onTrackingLost() {
        // NOP
    }
}
