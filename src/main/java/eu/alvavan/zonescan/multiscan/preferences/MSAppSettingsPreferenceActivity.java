/*
 * Settings screen that adds the MultiScan headers after the shared ones. Back leaves for a new
 * navigation activity when the header list or the network switch header is showing.
 */
package eu.alvavan.zonescan.multiscan.preferences;

import android.content.Intent;

import eu.alvavan.common.android.zonescan.activities.AppSettingsActivity;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;
import eu.alvavan.zonescan.multiscan.R;

import java.util.List;

public class MSAppSettingsPreferenceActivity extends AppSettingsActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        // building ZoneScan headers
        super.onBuildHeaders(target);
        loadHeadersFromResource(R.xml.ms_app_settings_header, target);
    }

    @Override
    public void onBackPressed() {
        if (getCurrentHeaderId() == null || getCurrentHeaderId() == R.id.ms_preference_header_switch_network) {
            describe();
        } else {
            // finish current settings fragment
            super.onBackPressed();
            setCurrentHeaderId(null);
        }
    }

    public void describe() {
        startActivity(new Intent(this, MSNavigationActivity.class));
        finish();
    }

}
