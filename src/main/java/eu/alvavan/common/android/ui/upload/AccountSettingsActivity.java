/*
 * Edits the account preferences loaded from account_settings_pref and, while resumed, watches the
 * default shared preferences. A change to the password key clears the server.password.hashed flag.
 */
package eu.alvavan.common.android.ui.upload;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.util.PreferenceHelper;

/**
 * Account on the server that measurements are uploaded to: project, address, user and password,
 * kept in the shared preferences that the upload reads.
 */
public class AccountSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * addPreferencesFromResource on PreferenceActivity is deprecated; the suppression covers the
     * whole method.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Account_Settings);
        addPreferencesFromResource(R.xml.account_settings_pref);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so edits made here are seen while this screen is open.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, so no change is handled after pausing.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A password typed here is plain text: the next upload hashes it again.
        if ("server.password".equals(key)) {
            // Any other key, including the flag's own, is ignored, so writing the flag does not
            // trigger this branch again.
            PreferenceHelper.setBooleanPref(this, "server.password.hashed", false);
        }
    }
}
