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
import org.robolectric.android.controller.ActivityController;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.zonescan.fragments.ZoneScanMapFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app starts as the start command starts it: MSApplication from the manifest, then the
 * launcher; a second start (a new process) selects the stored project and area again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheMapOfTheDefaultProjectAndAreaNextStartSelectsThemAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the online map's tiles from this machine, as the start command has it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost").commit();
        for (int start = 1; start <= 2; start++) {
            MSApplicationTest.start(app);
            ActivityController<MSNavigationActivity> launched = Robolectric.buildActivity(MSNavigationActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();

            assertEquals("Default", SelectionModel.getInstance().getProjectName());
            assertEquals("Default", SelectionModel.getInstance().getAreaName());
            assertEquals(List.of("Default"), MSApplicationTest.areaNames("Default"));
            List<Class<?>> shown = new ArrayList<>();
            for (Fragment fragment : launched.get().getSupportFragmentManager().getFragments()) {
                if (fragment.getId() == UiResources.UiIds.flContent) {
                    shown.add(fragment.getClass());
                }
            }
            assertTrue("start " + start + ": " + shown, shown.contains(ZoneScanMapFragment.class));
            launched.pause().stop().destroy();
        }
    }

    /** The crash handler that MSApplication installs would end the test JVM on a later test's error. */
    @After
    public void removeCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
