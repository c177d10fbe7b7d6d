/*
 * Checks that text typed into the account settings screen's preferences reaches the shared
 * preferences the upload reads, and that typing a password clears the flag marking the stored
 * password as hashed.
 */
package eu.alvavan.common.android.ui.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.EditTextPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.ui.util.PreferenceHelper;

/** The account settings hold the server values that the upload reads. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /** The crash handler that MSApplication installs would end the test JVM on a later error. */
    @After
    public void removeCrashHandler() {
        // Runs after every test, so the next test starts with the default handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void serverValuesAreStoredAndANewPasswordIsHashedAgain() {
        // setup() takes the activity through create, start and resume, so its preferences exist
        // before findPreference is called.
        AccountSettingsActivity screen = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // The upload has hashed the password it had.
        PreferenceHelper.setBooleanPref(screen, "server.password.hashed", true);

        ((EditTextPreference) screen.findPreference("server.project")).setText("Riverside");
        ((EditTextPreference) screen.findPreference("server.address")).setText("localhost:8080");
        ((EditTextPreference) screen.findPreference("server.user")).setText("survey");
        ((EditTextPreference) screen.findPreference("server.password")).setText("secret");

        // EditTextPreference.setText persists at once, so the values read back through AppSettings
        // without any save step.
        assertEquals("Riverside", AppSettings.getStringPreference(screen, "server.project"));
        assertEquals("localhost:8080", AppSettings.getStringPreference(screen, "server.address"));
        assertEquals("survey", AppSettings.getStringPreference(screen, "server.user"));
        assertEquals("secret", AppSettings.getStringPreference(screen, "server.password"));
        // The flag was set true above, so reading false shows that entering a password marks the
        // stored text as plain and it has to be hashed again.
        assertFalse(AppSettings.getBooleanPreference(screen, "server.password.hashed"));
    }
}
