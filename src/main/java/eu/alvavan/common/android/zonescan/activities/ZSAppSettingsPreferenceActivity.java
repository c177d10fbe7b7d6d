/*
 * Shows the application-wide settings as a header list loaded from a resource, after seeding the
 * shared preferences with the defaults of the three preference screens those headers open.
 */
package eu.alvavan.common.android.zonescan.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.ui.preferences.SettingsActivity;
import eu.alvavan.common.android.zonescan.R;

import java.util.List;

/**
 * Preference Activity that acts as an container for all basic settings:
 * <ul>
 * <li>General</li>
 * <li>Leak score calculation</li>
 * <li>Ground correlation</li>
 * </ul>
 */
public class ZSAppSettingsPreferenceActivity extends SettingsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Settings);
        // With readAgain set to true the defaults are read on every creation, but setDefaultValues
        // only writes keys that have no stored value, so the user's choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.general_pref, true);
        PreferenceManager.setDefaultValues(this, R.xml.calc_leak_score_pref, true);
        PreferenceManager.setDefaultValues(this, R.xml.calc_correlation_pref, true);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.app_settings_header, target);
    }

}
