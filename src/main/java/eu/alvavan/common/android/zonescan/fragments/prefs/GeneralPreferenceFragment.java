/*
 * Shows the general preferences and keeps the shared UnitFormatter in line with the stored unit
 * system. The unit system is applied on every resume and again whenever the metric_imp preference
 * changes, so formatting follows the setting at once.
 */
package eu.alvavan.common.android.zonescan.fragments.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;

import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.common.android.zonescan.R;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.units.UnitFormatter;

/**
 * Preference fragment to hold all general application preferences.
 */
public class GeneralPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the title at creation as well as returning it from getTitleResId.
        setTitleResId(R.string.General);
    }

    @Override
    protected int getTitleResId() {
        return R.string.General;
    }

    @Override
    protected int getPreferenceResId() {
        return R.xml.general_pref;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUnitSystem();
    }

    private void updateUnitSystem() {
        // UnitFormatter is a singleton, so this changes unit output for every caller, not only for
        // this screen.
        UnitFormatter.getInstance().setUnitSystem(PrefsHelper.getUnitSystem(getActivity()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Other keys get only the base class handling.
        switch (key) {
            case "metric_imp":
                updateUnitSystem();
                break;
            default:
                break;
        }
    }
}
