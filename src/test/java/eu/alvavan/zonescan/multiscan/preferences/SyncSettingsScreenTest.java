/*
 * Checks end to end that the radio window entered on MSSyncSettingsPreferenceActivity reaches a
 * logger on the next sync. setUp starts a FreshSelectionModel and creates and selects a project
 * and area; the test switches the radio header on, fills its page and tears the activity down. It
 * then pairs a CommlinkStandIn through ShadowCommlinkDevice, shows a LoggerTableFragment for
 * logger 1001 and polls until the host's notReached field is set. Finally, the logger's channelLow
 * and channelHigh, read by reflection, must hold the start and end times as minutes of the day.
 */
package eu.alvavan.zonescan.multiscan.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import eu.alvavan.common.android.io.commlink.CommlinkJobsTest;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.fragments.LoggerTableFragment;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.stubs.commlink.CommlinkStandIn;
import eu.alvavan.stubs.commlink.ShadowCommlinkDevice;

/** The sync settings: the radio window set on the screen is the one the next Commlink sync sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCommlinkDevice.class)
public class SyncSettingsScreenTest {

    private SelectionModel model;

    @Before
    public void setUp() throws Exception {
        // The crash handler that MSApplication installs would end the test JVM on an error of the
        // Commlink threads.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Paired with FreshSelectionModel.stop() in tearDown; every test runs against this model's
        // repositories.
        model = FreshSelectionModel.start();
        int project = model.getProjectRepository().create("Route 7", OperatingType.ALPHA).getId();
        model.getProjectRepository().createEntry(project, "North");
        // Selection is by name, so these strings must match the ones passed to create and
        // createEntry.
        model.selectProject("Route 7");
        model.selectArea("North");
    }

    @After
    public void tearDown() {
        FreshSelectionModel.stop();
    }

    @Test
    public void radioWindowSetOnTheScreenIsSentToTheLoggers() throws Exception {
        ActivityController<MSSyncSettingsPreferenceActivity> controller =
                Robolectric.buildActivity(MSSyncSettingsPreferenceActivity.class).setup();
        MSSyncSettingsPreferenceActivity screen = controller.get();
        ListView headers = screen.getListView();
        // getChildAt(0) needs the header rows to exist as child views, so the pending main-thread
        // work runs first.
        shadowOf(Looper.getMainLooper()).idle();
        // The radio window is switched on at its header, then set in its page.
        ((CompoundButton) headers.getChildAt(0).findViewById(ZonescanResources.IdRes.switchWidget)).setChecked(true);
        // Opening the header shows its page; the switch set just before is what turns the radio
        // window on.
        shadowOf(headers).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The radio page is expected to be the only attached fragment.
        PreferenceFragment radio = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        ((EditTextPreference) radio.findPreference("radio_operation_starttime")).setText("7:30");
        ((EditTextPreference) radio.findPreference("radio_operation_endtime")).setText("16:15");
        ((ListPreference) radio.findPreference("radio_interval_while_active")).setValue("8");
        ((ListPreference) radio.findPreference("radio_interval_during_standby")).setValue("60");
        // The project property is asserted only after the screen is paused, stopped and destroyed,
        // so the stored value may be written in any of these steps.
        controller.pause().stop().destroy();
        assertEquals("15", model.getProjectProperty("proj.correlation.duration"));

        // The next sync: reading logger 1001 through the Commlink.
        Application app = RuntimeEnvironment.getApplication();
        // The pattern's digits are the ones that end the device name paired below.
        LoggerUtils.saveLinkPattern(app, "1234567");
        // Per the constructor's parameters, firmware version 236 and a 4.0 V battery.
        CommlinkStandIn commlink = new CommlinkStandIn(236, 4.0);
        // Serial 1001 is the number handed to setLoggerNumbers below; the other arguments give the
        // battery, the temperature and firmware 5.3.1.
        CommlinkStandIn.Logger logger = commlink.addLogger(1001, 2.8, 11.0, 5, 3, 1);
        ShadowCommlinkDevice.pair(app, commlink, "00:11:22:33:44:55", "CL1234567");
        CommlinkJobsTest.TableHost host = Robolectric.buildActivity(CommlinkJobsTest.TableHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                new LoggerTableFragment().setLoggerNumbers(new int[]{1001}).setOnlyProgram(false)).commitNow();
        // Wall-clock deadline of 120 s; the sync runs on other threads, so only real time passing
        // lets it progress.
        long end = System.currentTimeMillis() + 120000;
        // Each pass sleeps so the Commlink thread can answer, then drains the main looper so
        // callbacks posted there run; the loop ends once the host has set notReached.
        while (ReflectionHelpers.getField(host, "notReached") == null) {
            assertTrue("sync timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // 7:30 gives 7 * 60 + 30 = 450 and 16:15 gives 975; CommlinkStandIn stores these fields as
        // sent by 0x26 and divides the bounds sent by 0x3D by 4, so either command yields minutes.
        assertEquals(7 * 60 + 30, (int) ReflectionHelpers.getField(logger, "channelLow"));
        assertEquals(16 * 60 + 15, (int) ReflectionHelpers.getField(logger, "channelHigh"));
    }
}
