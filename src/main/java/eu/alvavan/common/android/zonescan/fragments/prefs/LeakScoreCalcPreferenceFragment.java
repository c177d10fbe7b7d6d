/*
 * Supplies only the leak score calculation preference resource and its title to
 * BasePreferenceFragment, and adds no handling of its own.
 */
package eu.alvavan.common.android.zonescan.fragments.prefs;

import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.common.android.zonescan.R;

/**
 * Preference fragment to hold all leak score calculation preferences.
 */
public class LeakScoreCalcPreferenceFragment extends BasePreferenceFragment {

    @Override
    protected int getTitleResId() {
        return R.string.LeakScore_Settings;
    }

    @Override
    protected int getPreferenceResId() {
        return R.xml.calc_leak_score_pref;
    }
}
