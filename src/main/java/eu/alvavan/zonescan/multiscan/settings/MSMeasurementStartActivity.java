/*
 * Loads the project's sync settings into preferences for display. The Start Measurement button
 * writes the edited values back to the sync settings and project properties and returns RESULT_OK.
 * Leaving with back sets no result, so the caller sees RESULT_CANCELED and nothing is saved.
 */
package eu.alvavan.zonescan.multiscan.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.calc.RecordingMode;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.fragments.prefs.PrefSummaries;
import eu.alvavan.common.android.zonescan.fragments.prefs.PreferenceSaver;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.zonescan.multiscan.R;

import java.util.Calendar;

/**
 * Shows the correlation settings the loggers are programmed with (start time, type, interval);
 * Start Measurement applies them and returns OK to the measurement screen, back cancels.
 */
public class MSMeasurementStartActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the start time just prepared for the project is the one shown
        SyncSettings settings = new SyncSettings();
        settings.load(SelectionModel.getInstance().getProjectId());
        // This runs before addPreferencesFromResource, so the preference screen is built after the
        // stored values have been written.
        PreferenceSaver.saveCorrelationSettings(this, settings);

        setContentView(R.layout.activity_measurement_start);
        addPreferencesFromResource(R.xml.ms_sync_correlation_pref);
        findViewById(R.id.bStartMeasurement).setOnClickListener(v -> {
            applySettings();
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * The start time, type and interval as shown go into the project's sync settings, which the
     * loggers are programmed with, and the type and interval into the project, as the sync
     * settings screen stores them.
     */
    private void applySettings() {
        SelectionModel model = SelectionModel.getInstance();
        SyncSettings settings = new SyncSettings();
        settings.load(model.getProjectId());
        RecordingMode type = PrefSummaries.getCorrelationType(this);
        // A null type leaves the recording mode as it was loaded.
        if (type != null) {
            settings.applyRecordingMode(type);
        }
        // The pause is derived after applyRecordingMode, so it uses the duration of the newly
        // chosen type.
        settings.setCorrelationPause(PrefSummaries.getCorrelationDelay(this, settings.getCorrelationDuration()));
        int[] startAt = PrefSummaries.getTimePref(this, "correlation_start_at");
        Calendar start = Calendar.getInstance();
        start.setTime(settings.getCorrelationStart());
        // Only the hour and minute change; the stored start's day and seconds stay. A stored start
        // at 22:15 with 06:30 chosen gives 06:30 on the same day, not the next day.
        start.set(Calendar.HOUR_OF_DAY, startAt[0]);
        start.set(Calendar.MINUTE, startAt[1]);
        settings.setCorrelationStart(start.getTime());
        settings.save(model.getProjectId());
        // The raw preference strings are stored, after the sync settings have been saved.
        model.setProjectProperty("proj.correlation.type", PrefsHelper.getPref(this, "correlation_types"));
        model.setProjectProperty("proj.correlation.duration", PrefsHelper.getPref(this, "correlation_interval"));
    }
}
