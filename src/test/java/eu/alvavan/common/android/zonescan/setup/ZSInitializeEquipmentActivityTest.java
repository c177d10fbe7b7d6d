/*
 * Walks the first-run setup screen end to end under Robolectric, with ShadowCommlinkDevice as the
 * device layer and one paired CommlinkStandIn holding logger 2100301. The test presses the
 * screen's own buttons in order (licence, company and serial, search, logger sets, finish),
 * checking toasts and stored values after each step, then follows the restart intent through the
 * splash and reads that logger from the navigation drawer. Pairing and reading run on background
 * threads, so await polls a condition while sleeping and draining the main looper, and idle alone
 * is used where the work stays on the main thread.
 */
package eu.alvavan.common.android.zonescan.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.zonescan.R;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.android.zonescan.loggerset.LoggerSets;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.stubs.commlink.CommlinkStandIn;
import eu.alvavan.stubs.commlink.ShadowCommlinkDevice;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;
import eu.alvavan.zonescan.multiscan.measurement.MSMeasurementActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * First run from the launcher: licence, company and Commlink serial, pairing with the paired
 * Commlink stand-in, logger sets, then the restart through the splash into the navigation screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCommlinkDevice.class)
public class ZSInitializeEquipmentActivityTest {

    /**
     * Kept so the steps can read strings and the stored link settings through LoggerUtils.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FreshSelectionModel.start();
        app.onCreate();
        CommlinkStandIn commlink = new CommlinkStandIn(236, 4.0);
        commlink.addLogger(2100301, 2.8, 11.0, 5, 3, 1);
        // The device name CL1234567 is what the serial 1234567 entered later has to match for the
        // search to find it.
        ShadowCommlinkDevice.pair(app, commlink, "00:11:22:33:44:55", "CL1234567");
    }

    @After
    public void tearDown() {
        FreshSelectionModel.stop();
        // the crash handler that MSApplication installs would end the test JVM on a later error
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void setupStoresTheCommlinkAndRestartsIntoTheNavigation() throws Exception {
        // a fresh install: the launcher's splash opens the setup
        ActivityController<ZSInitializeEquipmentActivity> screen = Launcher.start(Launcher.throughSplash());
        ZSInitializeEquipmentActivity setup = screen.get();

        setup.findViewById(UiIds.bCheckAgreement).performClick();
        // Pressing the check button before ticking the box is refused with the licence toast and
        // leaves the screen on this step.
        assertEquals(app.getString(R.string.Accept_Licence_Agreement), ShadowToast.getTextOfLatestToast());
        ((CheckBox) setup.findViewById(UiIds.cbAgreementAccepted)).setChecked(true);
        setup.findViewById(UiIds.bCheckAgreement).performClick();
        idle();

        ((EditText) setup.findViewById(UiIds.etCompanyName)).setText("Water Works");
        ((EditText) setup.findViewById(UiIds.etComLinkSerial)).setText("123456");
        setup.findViewById(UiIds.bSaveComLinkData).performClick();
        // Six digits are refused with a toast and nothing is stored, so loadLinkPattern still
        // gives null; the seven-digit serial is then saved as the link pattern.
        assertEquals(app.getString(R.string.Invalid_Serial_No), ShadowToast.getTextOfLatestToast());
        assertNull(LoggerUtils.loadLinkPattern(app));
        ((EditText) setup.findViewById(UiIds.etComLinkSerial)).setText("1234567");
        setup.findViewById(UiIds.bSaveComLinkData).performClick();
        idle();
        assertEquals("1234567", LoggerUtils.loadLinkPattern(app));

        setup.findViewById(UiIds.bSearchComLink).performClick();
        // Waits up to 30 s for the pairing result view, since the search runs off the main thread.
        await(() -> visible(setup, UiIds.rlPairingSuccess), 30);
        assertTrue(LoggerUtils.isLinkFound(app));

        // the logger-set step follows once the connected state has been shown
        await(() -> visible(setup, R.id.btAddLoggers), 10);
        setup.findViewById(R.id.btAddLoggers).performClick();
        idle();
        assertTrue(visible(setup, R.id.btAddLogger));
        // Back from the add screen returns to the logger-set step, where btFinish is found.
        setup.onBackPressed();
        idle();

        setup.findViewById(R.id.btFinish).performClick();
        // The activity starts the restart intent and finishes itself; the controller then runs the
        // rest of its lifecycle so the next activity is built after a closed setup.
        Intent restart = shadowOf(setup).getNextStartedActivity();
        assertTrue(setup.isFinishing());
        screen.pause().stop().destroy();
        // the restart goes through the splash to the navigation, and so does the next start
        restart = Launcher.throughSplash(restart);
        assertEquals(MSNavigationActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(MSNavigationActivity.class.getName(), Launcher.throughSplash().getComponent().getClassName());

        // after the restart the drawer's read_measurements reads a logger of the set over the stored Commlink
        ConfigAccess<Date, Date> sets = SelectionModel.getInstance().getLoggerRepository();
        // The logger that the CommlinkStandIn holds is added to the selected set, so the read has
        // a logger it can reach.
        sets.addLoggerToDeviceSet(LoggerSets.getSelectedLoggerSet().getName(), sets.getOrCreate(2100301).getId());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("online.map.tile.host", "localhost").commit();
        MSNavigationActivity navigation = Robolectric.buildActivity(MSNavigationActivity.class, restart).setup().get();
        ArrayList<View> item = new ArrayList<>();
        navigation.findViewById(UiIds.navigationView).findViewsWithText(item,
                navigation.getString(eu.alvavan.zonescan.multiscan.R.string.Read_Loggers), View.FIND_VIEWS_WITH_TEXT);
        ((View) item.get(0).getParent()).performClick();
        Intent read = shadowOf(navigation).getNextStartedActivity();
        MSMeasurementActivity measurement = Robolectric.buildActivity(MSMeasurementActivity.class, read).setup().get();
        idle();
        measurement.findViewById(IdRes.bSelectTime).performClick();
        // Waits up to 120 s until the project property loggerIds.not.reached is an empty string;
        // while it is unset, "".equals(null) is false and the loop goes on.
        await(() -> "".equals(SelectionModel.getInstance().getProjectProperty("loggerIds.not.reached")), 120);
    }

    private static boolean visible(ZSInitializeEquipmentActivity setup, int id) {
        // findViewById gives null when the current layout has no such id, which counts as not
        // visible; isShown also needs every ancestor to be visible.
        View view = setup.findViewById(id);
        return view != null && view.isShown();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now, so posted UI updates land before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline is kept in long milliseconds; with seconds 30 it lies 30000 ms ahead, about
        // 600 rounds of 50 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked first, so a state already reached returns at once; each round
        // sleeps so background threads can post, then idles to deliver what they posted.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }
}
