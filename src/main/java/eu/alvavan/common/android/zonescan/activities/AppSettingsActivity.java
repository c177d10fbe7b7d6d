/*
 * Settings screen that, on creation, sets the title and writes default values from the general,
 * leak score and correlation preference resources. It then fills its header list from the app
 * settings header resource.
 */
package eu.alvavan.common.android.zonescan.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.ui.preferences.SettingsActivity;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.android.zonescan.ZonescanResources.XmlIds;

import java.util.List;

public class AppSettingsActivity extends SettingsActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(StringIds.Settings);

		// init general, leak score and correlation settings
		PreferenceManager.setDefaultValues(this, XmlIds.zs_general_pref, true);
		// Passing true makes setDefaultValues read each resource again even if defaults were
		// applied before, which fills in keys added later; values the user has already stored are
		// kept.
		PreferenceManager.setDefaultValues(this, XmlIds.calc_leak_score_pref, true);
		PreferenceManager.setDefaultValues(this, XmlIds.calc_correlation_pref, true);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(XmlIds.app_settings_header, target);
	}
}
