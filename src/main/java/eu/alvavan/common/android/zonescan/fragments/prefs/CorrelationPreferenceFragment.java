/*
 * Edits a project's correlation options through one ProjectSettings copy that is loaded in
 * onCreate, changed on every preference event and saved in onPause. Each change first goes through
 * applyPreferenceChange, which copies the enable flag and the changed value or preset into that
 * copy and recomputes the duration text. It then goes through refreshPreferenceSummaries, which
 * enables or disables dependent entries and rewrites their summaries. On resume the same refresh
 * runs for all entries, using a null key.
 */
package eu.alvavan.common.android.zonescan.fragments.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import eu.alvavan.common.android.io.settings.ProjectSettings;
import eu.alvavan.common.android.model.app.AppModel;
import eu.alvavan.common.android.model.correlation.CorrelationPreset;
import eu.alvavan.common.android.zonescan.R;
import eu.alvavan.common.android.zonescan.settings.SettingsStore;

import java.util.Date;

/**
 * Preference fragment to hold correlation measurement preferences.
 */
public class CorrelationPreferenceFragment extends ZSPreferenceFragment {

    /**
     * Working copy of the project's settings; edits stay in memory until onPause saves them.
     */
    private ProjectSettings correlationSettings;

    @Override
    public int getPreferenceResId() {
        return R.xml.sync_correlation_pref;
    }

    @Override
    public int getTitleResId() {
        return R.string.Correlation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        correlationSettings = new ProjectSettings();
        // Loaded once, so later changes saved by other screens are not reloaded into this copy.
        correlationSettings.load(AppModel.getInstance().getProjectId());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPreferenceSummaries(null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Applying comes first because updateIntervalEnabled reads the duration count from
        // correlationSettings, which must already hold the new preset or block values.
        applyPreferenceChange(key);
        refreshPreferenceSummaries(key);
    }

    /**
     * A null key refreshes everything; otherwise only the entries tied to that key are updated,
     * and unknown keys are ignored.
     */
    private void refreshPreferenceSummaries(String key) {
        if (key != null) {
            switch (key) {
            // Boolean preferences that need to have summary updates.
                case "correlation_start_in":
                    updateStartAtEnabled();
                    updateStartInSummary();
                    break;
                case "correlation_types":
                // Both keys re-check whether the interval list has more than one duration to
                // choose from.
                case "corr_block_count":
                    updateIntervalEnabled();
                    break;
                case "corr_block_duration":
                    updatePreferenceSummary(key,
                                            SettingsStore.getString(getActivity(), key) + " sec(s)",
                                            Integer.valueOf(3));
                    break;
                case "corr_sampling_factor":
                    updatePreferenceSummary(key,
                                            SettingsStore.getString(getActivity(), key),
                                            Integer.valueOf(3));
                    break;
                default:
                    break;
            }
        } else {
            // When on resume => check all correlation summaries.
            updateStartAtEnabled();
            updateStartInSummary();
            updateIntervalEnabled();
            updatePreferenceSummary("corr_block_duration",
                                    SettingsStore.getString(getActivity(), "corr_block_duration")
                                            + " sec(s)",
                                    Integer.valueOf(3));
            updatePreferenceSummary("corr_sampling_factor",
                                    SettingsStore.getString(getActivity(), "corr_sampling_factor"),
                                    Integer.valueOf(3));
        }

    }

    private void applyPreferenceChange(String key) {
        // The enable flag is copied on every change whatever the key, so toggling
        // correlation_prefs itself needs no case below.
        boolean useCorrelation = SettingsStore.getBoolean(getActivity(),
                                                          "correlation_prefs");
        correlationSettings.setCorrelationEnabled(useCorrelation);

        switch (key) {
            case "correlation_start_in":
            case "correlation_start_at": {
                Date startDate = PreferenceSummaries.getCorrelationStartDate(getActivity());
                correlationSettings.setCorrelationStartDate(startDate);
                break;
            }
            case "correlation_types": {
                CorrelationPreset preset = PreferenceSummaries.getCorrelationPreset(getActivity());
                // A preset has been selected -> reset the signal type to 0 and apply the preset values.
                correlationSettings.setCorrelationSignalType(0);
                // With no preset selected, the block values stay as they were and only the
                // duration text is recomputed.
                if (preset != null) {
                    correlationSettings.setCorrelationBlockCount(preset.getBlockCount());
                    correlationSettings.setCorrelationSamplingFactor(preset.getSamplingFactor());
                    correlationSettings.setCorrelationBlockDuration(preset.getBlockDuration());
                }
                // Update the correlation duration:
                String s = PreferenceSummaries.formatCorrelationDuration(getActivity(), correlationSettings.getCorrelationDurations());
                correlationSettings.setCorrelationDuration(s);
                break;
            }
            case "correlation_interval": {
                // Recomputes the stored duration text from the current list of durations without
                // changing any block value.
                String s = PreferenceSummaries.formatCorrelationDuration(getActivity(), correlationSettings.getCorrelationDurations());
                correlationSettings.setCorrelationDuration(s);
                break;
            }
            case "corr_signal_type": {
                // Get the new value and store it to the correlationSettings:
                String s = SettingsStore.getString(getActivity(), "corr_signal_type");
                // parseInt throws NumberFormatException on an empty or non-numeric string; the
                // same holds for the block count, block duration and sampling factor cases.
                correlationSettings.setCorrelationSignalType(Integer.parseInt(s));
                break;
            }
            case "corr_block_count": {
                // Get the new value and store it to the correlationSettings:
                String s = SettingsStore.getString(getActivity(), "corr_block_count");
                correlationSettings.setCorrelationBlockCount(Integer.parseInt(s));
                break;
            }
            case "corr_block_duration": {
                // Get the new value and store it to the correlationSettings:
                String s = SettingsStore.getString(getActivity(), "corr_block_duration");
                correlationSettings.setCorrelationBlockDuration(Integer.parseInt(s));
                // Update the correlation duration:
                s = PreferenceSummaries.formatCorrelationDuration(getActivity(), correlationSettings.getCorrelationDurations());
                correlationSettings.setCorrelationDuration(s);
                break;
            }
            case "corr_sampling_factor": {
                // Get the new value and store it to the correlationSettings:
                String s = SettingsStore.getString(getActivity(), "corr_sampling_factor");
                correlationSettings.setCorrelationSamplingFactor(Integer.parseInt(s));
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updateIntervalEnabled() {
        ListPreference correlationIntervalPref = (ListPreference) getPreferenceScreen().findPreference("correlation_interval");
        // the correlation interval should only have an option to be selected if there is at least one duration (the default)
        // and additional ones.
        correlationIntervalPref.setEnabled(correlationSettings.getCorrelationDurationCount() > 1);
    }

    private void updateStartInSummary() {
        // Update the summary for start in:
        String startAt = PreferenceSummaries.getCorrelationStartInSummary(getActivity());
        // The summary text comes from PreferenceSummaries and replaces the checkbox summary
        // whether the box is checked or not.
        CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference("correlation_start_in");
        pref.setSummary(startAt);
    }

    private void updateStartAtEnabled() {
        // Start-at is enabled by default and disabled only when the start type equals
        // correlation_start_in, ignoring case, so an unknown type leaves it enabled.
        String s = PreferenceSummaries.getCorrelationStartType(getActivity());
        Preference startAtPref = this.findPreference("correlation_start_at");
        startAtPref.setEnabled(true);
        if ("correlation_start_in".equalsIgnoreCase(s)) {
            startAtPref.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves under the project id the app model holds at pause time.
        correlationSettings.save(AppModel.getInstance().getProjectId());
    }
}
