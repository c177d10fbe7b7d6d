/*
 * Backs the radio window settings screen: active interval, standby interval and wakeup duration
 * lists, plus operation start and end times and the window on/off flag. onCreate fills the three
 * lists and loads the SyncSettings of the selected project. On resume and on each list change,
 * applyPreferenceValues copies the list values into the PrefsHelper keys and into SyncSettings.
 * Every preference change then goes through handleKeyChange, which also reads the window flag and
 * saves SyncSettings for the project. applyPreferenceValues uses syncSettings, so it may only run
 * after onCreate has created it.
 */
package eu.alvavan.common.android.zonescan.fragments.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.preferences.BaseSettingsFragment;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class RadioActivePreferenceFragment extends BaseSettingsFragment {

    /**
     * Loaded once per fragment for the selected project; applyPreferenceValues only changes it in
     * memory, and it is written back only at the end of handleKeyChange.
     */
    private SyncSettings syncSettings;

    @Override
    public int getPreferencesRes() {
        return ZonescanResources.XmlIds.sync_radioactive_pref;
    }

    @Override
    public int getTitleRes() {
        return ZonescanResources.StringIds.Radio_Active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are filled before syncSettings exists; initPreferenceLists does not touch it.
        this.initPreferenceLists();
        this.syncSettings = new SyncSettings();
        this.syncSettings.load(SelectionModel.getInstance().getProjectId());
    }

    private void initPreferenceLists() {
        initActiveIntervalPref();
        initStandbyIntervalPref();
        initWakeupDurationPref();
    }

    private void initActiveIntervalPref() {
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();
        // From 5 to 10 inclusive: six entries "5s" to "10s" with values "5" to "10".
        for (int i = 5; i <= 10; i++) {
            entries.add(i + "s");
            entryValues.add(i + "");
        }

        ListPreference activeListPref = (ListPreference) this.getPreferenceScreen()
                .findPreference("radio_interval_while_active");
        activeListPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
        activeListPref
                .setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));

        String mval = PrefsHelper.getPref(getActivity(),
                "sync.radiowindow.interval.active");
        // With nothing stored, index 1 is selected, which is "6" (index 0 is "5").
        if (mval == null || mval.trim().isEmpty()) {
            activeListPref.setValueIndex(1);
        } else {
            // A stored value outside 5 to 10 is still set, but it matches no entry, so getEntry
            // later returns null for the summary.
            activeListPref.setValue(mval);
        }
    }

    private void initStandbyIntervalPref() {
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();
        // From 30 to 180 in steps of 10: sixteen entries, "30s" to "180s".
        for (int i = 30; i <= 180; i += 10) {
            entries.add(i + "s");
            entryValues.add(i + "");
        }

        ListPreference standyListPref = (ListPreference) this.getPreferenceScreen()
                .findPreference("radio_interval_during_standby");
        standyListPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
        standyListPref
                .setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));

        String mval = PrefsHelper.getPref(getActivity(),
                "sync.radiowindow.interval.standby");
        if (mval == null || mval.trim().isEmpty()) {
            // With nothing stored, index 0 is selected, which is "30".
            standyListPref.setValueIndex(0);
        } else {
            standyListPref.setValue(mval);
        }
    }

    private void initWakeupDurationPref() {
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();
        // Same range as the standby interval: 30 to 180 seconds in steps of 10.
        for (int i = 30; i <= 180; i += 10) {
            entries.add(i + "s");
            entryValues.add(i + "");
        }

        ListPreference wakeupListPref = (ListPreference) this.getPreferenceScreen()
                .findPreference("wakeup_duration");
        wakeupListPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
        wakeupListPref.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));

        String mval = PrefsHelper.getPref(getActivity(),
                "sync.wakeup.duration");

        if (mval == null || mval.trim().isEmpty()) {
            // With nothing stored, index 0 is selected, which is "30".
            wakeupListPref.setValueIndex(0);
        } else {
            wakeupListPref.setValue(mval);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the PrefsHelper keys and the in-memory SyncSettings match the
        // lists even when no change event has happened.
        this.applyPreferenceValues(this.getPreferenceScreen());
    }

    /**
     * Applies the current preference values to the preferences UI.
     */
    private void applyPreferenceValues(PreferenceScreen prefScreen) {

        ListPreference standyListPref = (ListPreference) prefScreen
                .findPreference("radio_interval_during_standby");
        ListPreference activeListPref = (ListPreference) prefScreen
                .findPreference("radio_interval_while_active");
        ListPreference wakeupDurationPref = (ListPreference) prefScreen.findPreference("wakeup_duration");

        // List values are mirrored into the sync.* keys, which PreferenceSaver.saveRadioSettings
        // also writes.
        PrefsHelper.setPref(getActivity(),
                "sync.radiowindow.interval.standby", standyListPref.getValue());
        PrefsHelper.setPref(getActivity(),
                "sync.radiowindow.interval.active", activeListPref.getValue());
        PrefsHelper.setPref(getActivity(),
                "sync.wakeup.duration", wakeupDurationPref.getValue());

        // Values are the digit strings built in the init methods, for example "40" gives 40; a
        // non-numeric value would throw NumberFormatException.
        this.syncSettings.setActiveInterval(Integer.parseInt(activeListPref.getValue()));
        this.syncSettings.setStandbyInterval(Integer.parseInt(standyListPref.getValue()));
        this.syncSettings.setWakeupDuration(Integer.parseInt(wakeupDurationPref.getValue()));

        // reset the summary
        standyListPref.setSummary(standyListPref.getEntry());
        activeListPref.setSummary(activeListPref.getEntry());
        // Only the wakeup summary has the Should_be_same text added after the chosen entry.
        wakeupDurationPref.setSummary(wakeupDurationPref.getEntry() + " " +
                this.getResources().getString(ZonescanResources.StringIds.Should_be_same));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        super.onSharedPreferenceChanged(sharedPreferences, key);

        //make sure we get the new values :-)
        handleKeyChange(key);
    }

    /**
     * Handle any key change on this form and apply the value to the sync settings.
     *
     * @param key The preference key.
     */
    private void handleKeyChange(String key) {

        // The window flag is copied for every key, not only when "radio_active_prefs" itself
        // changes.
        boolean windowActive = PrefsHelper.getBoolPref(getActivity(), "radio_active_prefs");
        this.syncSettings.setWindowEnabled(windowActive);

        int[] startTime;
        switch (key) {
            case "radio_operation_starttime":
                // The first two elements of the array from PrefSummaries.getTimePref are passed on
                // as the two time arguments; the same local is reused for the end time.
                startTime = PrefSummaries.getTimePref(getActivity(), key);
                this.syncSettings.setOperationStart(startTime[0], startTime[1]);
                break;
            case "radio_operation_endtime":
                startTime = PrefSummaries.getTimePref(getActivity(), key);
                this.syncSettings.setOperationEnd(startTime[0], startTime[1]);
                break;
            case "radio_interval_during_standby":
            case "radio_interval_while_active":
            case "wakeup_duration":
                // Any one list change copies all three lists, because applyPreferenceValues always
                // reads every one of them.
                this.applyPreferenceValues(this.getPreferenceScreen());
                break;
        }
        // Save runs for every key, including keys matched by no case above.
        this.syncSettings.save(SelectionModel.getInstance().getProjectId());
    }
}
