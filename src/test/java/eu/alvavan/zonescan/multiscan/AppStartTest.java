/*
 * Runs the app's start through the splash in Robolectric. On a fresh install the splash leads to
 * the equipment setup; once the Commlink flag is stored, it leads to the navigation with the map
 * in its content frame. Each start goes through MSApplicationTest.start, which rebuilds the
 * selection model and the database access, so a later start in the same test sees only what
 * earlier ones stored. The tile host preference points the online map at this machine before any
 * start.
 */
package eu.alvavan.zonescan.multiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.zonescan.fragments.ZoneScanMapFragment;
import eu.alvavan.common.android.zonescan.setup.ZSInitializeEquipmentActivity;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.RecordRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app starts as the start command starts it: MSApplication from the manifest, then the
 * launcher's splash, which opens the setup on a fresh install and the map once a Commlink has been
 * found; a second start (a new process) selects the stored project and area again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallGoesFromTheSplashToTheSetupsLicence() throws Exception {
        // No setup flag is stored yet, so the splash's next intent names the setup activity; the
        // intent is only read here, and start launches it after.
        Intent next = Launcher.throughSplash();
        assertEquals(ZSInitializeEquipmentActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ZSInitializeEquipmentActivity> setup = Launcher.start(next);
        // The agreement checkbox being shown proves that the setup opened on its licence step.
        assertTrue(setup.get().findViewById(UiResources.UiIds.bCheckAgreement).isShown());
        setup.pause().stop().destroy();
    }

    /** Once the setup has found the Commlink, the splash opens the navigation. */
    @Test
    public void startShowsTheMapOfTheDefaultProjectAndAreaNextStartSelectsThemAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the online map's tiles from this machine, as the start command has it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost").commit();
        // There are two passes: the second restarts the app on the same database and must neither
        // add a second Default area nor lose the selection.
        for (int start = 1; start <= 2; start++) {
            MSApplicationTest.start(app);
            ActivityController<MSNavigationActivity> launched = Launcher.startSetUp();

            assertEquals("Default", SelectionModel.getInstance().getProjectName());
            assertEquals("Default", SelectionModel.getInstance().getAreaName());
            // There is exactly one Default project, with the single area Default, on both passes.
            assertEquals(List.of("Default"), MSApplicationTest.areaNames("Default"));
            List<Class<?>> shown = new ArrayList<>();
            // Only fragments placed in the content container count; other fragments held by the
            // manager are ignored.
            for (Fragment fragment : launched.get().getSupportFragmentManager().getFragments()) {
                if (fragment.getId() == UiResources.UiIds.flContent) {
                    shown.add(fragment.getClass());
                }
            }
            // The failure message names the pass and the fragment classes found.
            assertTrue("start " + start + ": " + shown, shown.contains(ZoneScanMapFragment.class));
            launched.pause().stop().destroy();
        }
    }

    @Test
    public void nextStartSelectsTheDefaultProjectWhenTheStoredProjectWasDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost").commit();
        MSApplicationTest.start(app);
        ActivityController<MSNavigationActivity> launched = Launcher.startSetUp();
        RecordRepository<Date> projects = SelectionModel.getInstance().getProjectRepository();
        // North is created, selected and then deleted while the navigation runs, so the current
        // selection names a project that no longer exists.
        projects.create("North", OperatingType.LIFT_AND_SHIFT);
        SelectionModel.getInstance().selectProject("North");
        projects.delete(projects.findByName("North").getId());
        launched.pause().stop().destroy();

        // The new start cannot select the deleted project and must fall back to Default.
        MSApplicationTest.start(app);
        launched = Launcher.startSetUp();
        assertEquals("Default", SelectionModel.getInstance().getProjectName());
        launched.pause().stop().destroy();
    }

    /** The crash handler that MSApplication installs would end the test JVM on a later test's error. */
    @After
    public void removeCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
