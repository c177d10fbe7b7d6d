/*
 * Loads the subclass's preference xml and sets the activity title in onCreate. It listens to the
 * screen's shared preferences only between onResume and onPause. onSharedPreferenceChanged is
 * empty here, so reacting to a change is left to overrides. setEditTextSummary formats an
 * edit-text preference's current value into its summary.
 */
package eu.alvavan.common.android.ui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

/**
 * Base of the settings fragments: shows the preferences of one resource under its title and
 * hands changes of the shared preferences to the subclass while it is shown.
 */
public abstract class BaseSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** @return the string resource of the title */
    protected abstract int getTitleRes();

    /** @return the xml resource of the preferences */
    protected abstract int getPreferencesRes();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The abstract hooks are called inside super.onCreate of a subclass, so they must not
        // depend on state the subclass sets after that call.
        addPreferencesFromResource(getPreferencesRes());
        getActivity().setTitle(getTitleRes());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered after super.onResume, once the preference screen has been created in
        // onCreate.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, mirroring the registration, so no change reaches a
        // paused fragment.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Sets the summary of an edit-text preference.
     *
     * @param key       the preference key
     * @param summary   the summary text
     * @param precision decimal places of the numeric value shown after the summary, or null to
     *                  show the summary alone
     */
    protected void setEditTextSummary(String key, String summary, Integer precision) {
        // The cast throws ClassCastException if the key belongs to a preference of another type; a
        // key not on the screen gives null, and the method returns without changing anything.
        EditTextPreference preference = (EditTextPreference) findPreference(key);
        if (preference == null) {
            return;
        }
        String text = preference.getText();
        // The value is appended only when a precision is given and the text is not blank;
        // otherwise the bare summary is shown.
        if (precision != null && text != null && !text.trim().isEmpty()) {
            try {
                // For example, summary "Gain", text " 2.5 " and precision 2 give "Gain: 2.50". The
                // format uses the default locale, so the decimal separator may be a comma.
                summary = summary + ": " + String.format("%." + precision + "f", Double.parseDouble(text.trim()));
            } catch (NumberFormatException e) {
                // Text that does not parse as a number is appended as typed, untrimmed.
                summary = summary + ": " + text;
            }
        }
        preference.setSummary(summary);
    }
}
