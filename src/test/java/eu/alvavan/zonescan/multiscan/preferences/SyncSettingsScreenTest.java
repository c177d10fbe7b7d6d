package eu.alvavan.zonescan.multiscan.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.datetime.DateUtils;

/** The sync settings: the radio window chosen on the screen is the one saved for the project. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsScreenTest {

    private SelectionModel model;

    @Before
    public void setUp() throws Exception {
        model = FreshSelectionModel.start();
        model.getProjectRepository().create("Route 7", OperatingType.DRIVEBY);
        model.selectProject("Route 7");
    }

    @After
    public void tearDown() {
        FreshSelectionModel.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void radioWindowIsSavedForTheProject() {
        ActivityController<MSSyncSettingsPreferenceActivity> controller =
                Robolectric.buildActivity(MSSyncSettingsPreferenceActivity.class).setup();
        MSSyncSettingsPreferenceActivity screen = controller.get();
        ListView headers = screen.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // The radio window is switched on at its header, then set in its fragment.
        ((CompoundButton) headers.getChildAt(0).findViewById(ZonescanResources.IdRes.switchWidget)).setChecked(true);
        shadowOf(headers).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment radio = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        ((EditTextPreference) radio.findPreference("radio_operation_starttime")).setText("7:30");
        ((EditTextPreference) radio.findPreference("radio_operation_endtime")).setText("16:15");
        ((ListPreference) radio.findPreference("radio_interval_while_active")).setValue("8");
        ((ListPreference) radio.findPreference("radio_interval_during_standby")).setValue("60");
        controller.pause();

        SyncSettings saved = new SyncSettings();
        saved.load(model.getProjectId());
        assertTrue(saved.isWindowEnabled());
        assertEquals(7 * 60 + 30, DateUtils.toMinutes(saved.getOperationStart()));
        assertEquals(16 * 60 + 15, DateUtils.toMinutes(saved.getOperationEnd()));
        assertEquals(8, saved.getActiveInterval());
        assertEquals(60, saved.getStandbyInterval());
        assertEquals("15", model.getProjectProperty("proj.correlation.duration"));
    }
}
