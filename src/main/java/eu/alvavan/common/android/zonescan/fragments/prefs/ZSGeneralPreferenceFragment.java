/*
 * Shows the general preferences plus the zs_general_pref entries, and keeps the process-wide
 * UnitFormatter in step with the stored unit system, both on resume and whenever "metric_imp"
 * changes.
 */
package eu.alvavan.common.android.zonescan.fragments.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;

import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.units.UnitFormatter;

/**
 * This fragment shows general preferences only.
 */
public class ZSGeneralPreferenceFragment extends GeneralPreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(ZonescanResources.XmlIds.zs_general_pref);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.applyUnits();
    }

    private void applyUnits() {
        // UnitFormatter is a singleton, so the unit system set here also changes formatting
        // elsewhere, for example the pipe diameter labels on the correlation screen.
        UnitFormatter.getInstance().setUnitSystem(PrefsHelper.getUnitSystem(this.getActivity()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Only "metric_imp" needs extra work here; every other key is left to the parent class.
        switch (key) {
            case "metric_imp":
                this.applyUnits();
                break;
            default:
                break;
        }
    }
}
