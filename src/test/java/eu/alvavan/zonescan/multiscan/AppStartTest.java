package eu.alvavan.zonescan.multiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.zonescan.fragments.ZoneScanMapFragment;

import java.util.ArrayList;
import java.util.List;

/** The app starts as the start command starts it: MSApplication from the manifest, then the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheMapOfTheDefaultProjectAndArea() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the online map's tiles from this machine, as the start command has it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost").commit();
        MSApplicationTest.start(app);
        MSNavigationActivity activity = Robolectric.buildActivity(MSNavigationActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

        assertEquals("Default", SelectionModel.getInstance().getProjectName());
        assertEquals("Default", SelectionModel.getInstance().getAreaName());
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == UiResources.UiIds.flContent) {
                shown.add(fragment.getClass());
            }
        }
        assertTrue(shown.toString(), shown.contains(ZoneScanMapFragment.class));
    }

    /** The crash handler that MSApplication installs would end the test JVM on a later test's error. */
    @After
    public void removeCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
