/*
 * Edits a project's noise measurement options through one ProjectSettings copy that is loaded in
 * onCreate, updated on each preference change and saved in onPause. Each change is applied to that
 * copy before the sampling interval summary is refreshed, and resume refreshes that summary with a
 * null key. Changing the start or the duration recomputes the start and end dates, the day count
 * and the correlation start date from the preference store.
 */
package eu.alvavan.common.android.zonescan.fragments.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;

import eu.alvavan.common.android.io.settings.ProjectSettings;
import eu.alvavan.common.android.io.util.DateUtils;
import eu.alvavan.common.android.model.app.AppModel;
import eu.alvavan.common.android.zonescan.R;
import eu.alvavan.common.android.zonescan.settings.SettingsStore;

import java.util.Date;

/**
 * Preference fragment to hold noise measurement preferences.
 */
public class NoiseMeasurementPreferenceFragment extends ZSPreferenceFragment {

    /**
     * Working copy of the project's settings; edits stay in memory until onPause saves them.
     */
    private ProjectSettings noiseSettings;

    @Override
    public int getPreferenceResId() {
        return R.xml.sync_noise_measurements_pref;
    }

    @Override
    public int getTitleResId() {
        return R.string.Noise_Level_Measurements;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noiseSettings = new ProjectSettings();
        noiseSettings.load(AppModel.getInstance().getProjectId());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSummaries(null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        applyPreferenceChange(key);
        refreshSummaries(key);
    }

    private void refreshSummaries(String key) {
        // Only the sampling interval has a summary here; a null key refreshes it, and other keys
        // are ignored.
        if (key != null) {
            switch (key) {
                case "master_noise_sampling_interval":
                    updatePreferenceSummary(key,
                                            SettingsStore.getString(getActivity(), key) + " sec(s)",
                                            Integer.valueOf(3));
                    break;
                default:
                    break;
            }
        } else {
            // On Resume => update all!
            updatePreferenceSummary("master_noise_sampling_interval",
                                    SettingsStore.getString(getActivity(), "master_noise_sampling_interval") + " sec(s)",
                                    Integer.valueOf(3));
        }
    }

    private void applyPreferenceChange(String key) {
        // The enable flag is copied from the store on every change, whatever key fired.
        boolean useNoiseMeasurements = SettingsStore.getBoolean(getActivity(),
                                                                "noise_measurements_prefs");
        noiseSettings.setNoiseMeasurementEnabled(useNoiseMeasurements);

        switch (key) {
            case "noise_meas_start_in":
            case "noise_meas_start_at":
            case "noise_meas_duration": {
                // The start type decides how the dates are read; values[0] is used as the start
                // date and values[1] as the end date.
                Date[] values = PreferenceSummaries.getNoiseMeasurementDates(getActivity(),
                                                                             PreferenceSummaries.getNoiseStartType(getActivity()));
                noiseSettings.setNoiseStartDate(values[0]);
                noiseSettings.setNoiseEndDate(values[1]);
                // Update number of noise measurement days:
                int duration = DateUtils.daysBetween(values[0], values[1]);
                noiseSettings.setNoiseMeasurementDays(duration);
                Date firstNoiseMeasurementDay = PreferenceSummaries.getFirstNoiseMeasurementDay(getActivity());
                // The correlation start date moves only when a first measurement day can be found;
                // a null result keeps the previous date.
                if (firstNoiseMeasurementDay != null) {
                    noiseSettings.setCorrelationStartDate(firstNoiseMeasurementDay);
                }
                break;
            }
            case "master_noise_sampling_interval": {
                String s = SettingsStore.getString(getActivity(), "master_noise_sampling_interval");
                // The sampling interval in seconds. parseInt throws on an empty or non-numeric
                // value.
                noiseSettings.setSamplingInterval(Integer.parseInt(s));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves under the project id the app model holds at pause time.
        noiseSettings.save(AppModel.getInstance().getProjectId());
    }
}
