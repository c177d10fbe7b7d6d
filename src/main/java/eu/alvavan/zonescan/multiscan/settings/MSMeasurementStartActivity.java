package eu.alvavan.zonescan.multiscan.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.fragments.prefs.PreferenceSaver;
import eu.alvavan.zonescan.multiscan.R;

/**
 * Shows the correlation settings the loggers are programmed with (start time, type, interval);
 * Start Measurement returns OK to the measurement screen, back cancels.
 */
public class MSMeasurementStartActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the start time just prepared for the project is the one shown
        SyncSettings settings = new SyncSettings();
        settings.load(SelectionModel.getInstance().getProjectId());
        PreferenceSaver.saveCorrelationSettings(this, settings);

        setContentView(R.layout.activity_measurement_start);
        addPreferencesFromResource(R.xml.ms_sync_correlation_pref);
        findViewById(R.id.bStartMeasurement).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
