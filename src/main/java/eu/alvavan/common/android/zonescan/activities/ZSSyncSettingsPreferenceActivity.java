/*
 * Hosts the per-project sync settings as a header list, hiding the radioactive header unless the
 * current project is known and is not lift-and-shift. Preference changes and returns from a header
 * both go through onPrefKeyChanged, which copies one enable flag into the project's
 * ProjectSettings, saves it and writes a summary string into the settings store before redrawing
 * the list. On creation zero values are replaced by defaults, and summaries are computed once per
 * project, tracked by a static id. On pause the correlation start date is aligned and the start
 * and correlation options are pushed into the app model.
 */
package eu.alvavan.common.android.zonescan.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import eu.alvavan.common.android.io.settings.ProjectSettings;
import eu.alvavan.common.android.model.app.AppModel;
import eu.alvavan.common.android.ui.util.UiUtils;
import eu.alvavan.common.android.zonescan.R;
import eu.alvavan.common.android.zonescan.fragments.prefs.HeaderAdapter;
import eu.alvavan.common.android.zonescan.fragments.prefs.PreferenceHelper;
import eu.alvavan.common.android.zonescan.fragments.prefs.PreferenceSummaries;
import eu.alvavan.common.android.zonescan.settings.SettingsStore;
import eu.alvavan.common.domain.types.OperatingType;
import eu.alvavan.common.data.entities.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Preference Activity that acts as an container for parameters that are only relevant for an successful measurement:
 * <ul>
 * <li>Radioactive Preferences</li>
 * <li>Noise Measurement</li>
 * <li>Correlation</li>
 * </ul>
 * <p>
 * If the passed project is set to lift and shift, the radioactive preferences will be suppressed.
 */
public class ZSSyncSettingsPreferenceActivity extends ZSPreferenceActivity {

    /**
     * Built once in setListAdapter; while it is null, summary updates and preference-change
     * handling are skipped.
     */
    private ArrayAdapter<Header> headerAdapter = null;
    /**
     * Static, so the header last opened survives the activity being recreated; onResume replays it
     * as a preference key.
     */
    private static String selectedHeaderId;

    /**
     * Project id whose summaries were last computed; static, so a new activity instance for the
     * same project skips recomputing them.
     */
    private static Integer lastSettingsId;

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.sync_settings_headers, target);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Sync_Settings);
        PreferenceManager.setDefaultValues(this, R.xml.sync_radioactive_pref, true);
        PreferenceManager.setDefaultValues(this, R.xml.sync_noise_measurements_pref, true);
        PreferenceManager.setDefaultValues(this, R.xml.sync_correlation_pref, true);
        // Replace stored values of 0 with default values when entering sync settings.
        initSyncDefaults();
        updateOperatingSummaries();
    }

    /**
     * Loads the current project's settings and replaces each zero with a default before saving: a
     * block count of 0 becomes 6, a sampling interval or noise duration of 0 becomes 30, and a
     * stored 4 stays 4.
     */
    private void initSyncDefaults() {
        ProjectSettings settings = new ProjectSettings();
        settings.load(AppModel.getInstance().getProjectId());
        int tmpBC = settings.getBlockCount();
        settings.setBlockCount(tmpBC == 0 ? 6 : tmpBC);
        int tmpSI = settings.getSamplingInterval();
        settings.setSamplingInterval(tmpSI == 0 ? 30 : tmpSI);
        int tmpND = settings.getNoiseDuration();
        settings.setNoiseDuration(tmpND == 0 ? 30 : tmpND);

        settings.save(AppModel.getInstance().getProjectId());
    }

    private void updateOperatingSummaries() {
        // Runs only when no project has been summarised yet or the app model now points at a
        // different project. If the project lookup returns null, lastSettingsId is left unchanged
        // and the check repeats on the next creation.
        if (lastSettingsId == null || lastSettingsId.intValue() != AppModel.getInstance().getProjectId()) {
            ProjectSettings settings = new ProjectSettings();
            settings.load(AppModel.getInstance().getProjectId());
            AppModel model = AppModel.getInstance();
            Project project = model.getProjectRepository().getEntity(model.getProjectId());
            if (project != null) {
                updateSummaries(project.getOperatingType(), settings);
                lastSettingsId = project.getId();
            }
        }
    }

    private void updateSummaries(OperatingType type, ProjectSettings s) {
        // Radioactive settings are applied and summarised only for drive-by projects, while noise
        // and correlation are handled for every operating type.
        if (type == OperatingType.DRIVEBY) {
            PreferenceHelper.applyRadioActiveSettings(this, s);
            updateSummary("radio_active_prefs_summary", PreferenceSummaries.getRadioActiveSummary(this, s));
        }
        PreferenceHelper.applyNoiseMeasurementSettings(this, s);
        updateSummary("noise_measurements_prefs_summary", PreferenceSummaries.getNoiseMeasurementSummary(this, s));
        PreferenceHelper.applyCorrelationSettings(this, s);
        updateSummary("correlation_pref_summary", PreferenceSummaries.getCorrelationSummary(this, s));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // Replays the id of the last clicked header as if its key had changed, so that section's
        // flag and summary are reloaded from the store on return.
        if (selectedHeaderId != null) {
            onPrefKeyChanged(selectedHeaderId);
        }
    }

    /**
     * Collects the noise and correlation start options into a map of project setting keys and
     * hands it to the app model in a single call. The noise start time is the start-in and
     * start-at strings joined by a hyphen.
     */
    protected <X> void saveSettingsToModel() {
        Map m = new HashMap<>();

        // Update project noise measurement start settings.
        m.put("proj.noise.measurement.startin.flag",
              UiUtils.getBooleanPreference(this, "noise_meas_start_type"));
        m.put("proj.noise.measurement.start.time",
              SettingsStore.getString(this, "noise_meas_start_in") + "-" + SettingsStore.getString(this,
                                                                                                     "noise_meas_start_at"));

        // Update project correlation measurement start settings.
        m.put("proj.correlation.startin.flag",
              UiUtils.getBooleanPreference(this, "correlation_start_in"));
        m.put("proj.correlation.type", SettingsStore.getString(this, "correlation_types"));
        m.put("proj.correlation.duration",
              SettingsStore.getString(this, "correlation_interval"));

        AppModel.getInstance().updateProjectSettings(m);
    }

    @Override
    public void onPause() {
        super.onPause();
        // persistSettings saves its ProjectSettings copy first, and saveSettingsToModel then reads
        // only the preference store.
        persistSettings();
        // Save settings to the project model.
        saveSettingsToModel();
    }

    /**
     * Reloads the saved settings so edits made elsewhere are kept. When correlation is set to
     * start-in, it copies the noise start date into the correlation start date before saving.
     */
    private void persistSettings() {
        ProjectSettings p = new ProjectSettings();
        p.load(AppModel.getInstance().getProjectId());
        if (PreferenceSummaries.isCorrelationStartIn(this)) {
            p.setCorrelationStartDate(p.getNoiseStartDate());
        }
        p.save(AppModel.getInstance().getProjectId());
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Only the first adapter is filtered; later calls reuse headerAdapter and ignore the
        // adapter passed in.
        if (headerAdapter == null) {
            List<Header> headers = new ArrayList<Header>();
            AppModel m = AppModel.getInstance();
            Project p = m.getProjectRepository().getEntity(m.getProjectId());
            for (int i = 0; i < adapter.getCount(); i++) {
                Header header = (Header) adapter.getItem(i);
                if (header.id == R.id.radioactive_settings) {
                    // A null project also drops the radioactive header, since its operating type
                    // cannot be checked.
                    if (p != null && p.getOperatingType() != OperatingType.LIFT_AND_SHIFT) {
                        headers.add(header);
                    }
                } else {
                    headers.add(header);
                }
            }

            headerAdapter = new HeaderAdapter(this, headers);
        }
        super.setListAdapter(headerAdapter);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes that arrive before the header adapter exists are ignored, because updateSummary
        // could not write anything yet.
        if (headerAdapter != null) {
            onPrefKeyChanged(key);
        }
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        super.onHeaderClick(header, position);
        // Stores the header's prefheader_id argument; a header without that entry stores null,
        // which onResume skips.
        selectedHeaderId = (String) header.fragmentArguments.get("prefheader_id");
    }

    /**
     * Keys other than the section flags are ignored.
     */
    private void onPrefKeyChanged(String key) {
        switch (key) {
            case "radio_active_prefs":
                updateRadioActiveSummary();
                break;
            case "noise_measurements_prefs": {
                updateNoiseSummary();
            }
            case "correlation_prefs": {
                updateCorrelationSummary();
                break;
            }
        }
    }

    /**
     * Each update method loads a fresh ProjectSettings, sets one enable flag from the store, saves
     * it and then builds that section's summary from the saved object.
     */
    private void updateRadioActiveSummary() {
        ProjectSettings s = new ProjectSettings();
        s.load(AppModel.getInstance().getProjectId());
        s.setRadioActiveEnabled(SettingsStore.getBoolean(this, "radio_active_prefs"));
        s.save(AppModel.getInstance().getProjectId());
        updateSummary("radio_active_prefs_summary", PreferenceSummaries.getRadioActiveSummary(this, s));
    }

    private void updateCorrelationSummary() {
        ProjectSettings s = new ProjectSettings();
        s.load(AppModel.getInstance().getProjectId());
        s.setCorrelationEnabled(SettingsStore.getBoolean(this, "correlation_prefs"));
        s.save(AppModel.getInstance().getProjectId());
        updateSummary("correlation_pref_summary", PreferenceSummaries.getCorrelationSummary(this, s));
    }

    private void updateNoiseSummary() {
        ProjectSettings s = new ProjectSettings();
        s.load(AppModel.getInstance().getProjectId());
        s.setNoiseMeasurementEnabled(SettingsStore.getBoolean(this, "noise_measurements_prefs"));
        s.save(AppModel.getInstance().getProjectId());
        updateSummary("noise_measurements_prefs_summary", PreferenceSummaries.getNoiseMeasurementSummary(this, s));
    }

    /**
     * Writes the summary text into the settings store under the given key and notifies the adapter
     * so the header list redraws; without an adapter nothing is written.
     */
    private void updateSummary(String key, String value) {
        if (headerAdapter != null) {
            SettingsStore.putString(this, key, value);
            headerAdapter.notifyDataSetChanged();
        }
    }
}
