package eu.alvavan.common.android.io.commlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.fragments.LoggerTableFragment;
import eu.alvavan.common.android.zonescan.fragments.RetryCommunicationFragment;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.fragments.ContactDeviceFragment;
import eu.alvavan.common.android.ui.setup.DefaultProjectProvider;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.stubs.commlink.CommlinkStandIn;
import eu.alvavan.stubs.commlink.ShadowCommlinkDevice;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;
import eu.alvavan.zonescan.multiscan.measurement.MSMeasurementActivity;

/** The two Commlink jobs from the app's drawer, with the Commlink stand-in paired over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCommlinkDevice.class)
public class CommlinkJobsTest {

    private Application app;
    private CommlinkStandIn commlink;

    /** Hosts the logger table the way the measurement activity does (SyncSettingsScreenTest's sync). */
    public static class TableHost extends AppCompatActivity implements LoggerTableFragment.LoggerTableListener {
        /**
         * Null until onLoggersProgrammed runs, after which it holds the set passed there. The
         * other callbacks ignore their arguments.
         */
        Set<Integer> notReached;

        @Override
        public void onLoggersSelected(Set<Integer> loggers) {
        }

        @Override
        public void onLoggersProgrammed(Set<Integer> loggers) {
            notReached = loggers;
        }

        @Override
        public void onStatusMessage(String message) {
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives SelectionModel.getInstance() a project before anything else in the test uses it.
        FreshSelectionModel.start().ensureProject(new DefaultProjectProvider());
        // the online map's tiles from this machine, as the start command has it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost").commit();
        // the Commlink's serial, stored as the setup screens store it
        LoggerUtils.saveLinkPattern(app, "1234567");

        commlink = new CommlinkStandIn(236, 4.0);
        // The contact test reads these values back: 1002's 2.9, 12.5 and 5, 3, 2 appear as 2.9 V,
        // 12.5 °C and 5.3.2.
        commlink.addLogger(1001, 2.8, 11.0, 5, 3, 1);
        commlink.addLogger(1002, 2.9, 12.5, 5, 3, 2);
        // The device name contains the saved serial 1234567, so it matches the link pattern.
        ShadowCommlinkDevice.pair(app, commlink, "00:11:22:33:44:55", "CL1234567");
    }

    @After
    public void tearDown() {
        // MSApplication's crash handler would end the test JVM on a later test's background error.
        Thread.setDefaultUncaughtExceptionHandler(null);
        FreshSelectionModel.stop();
    }

    /** Starts the app from the launcher and chooses the drawer item. */
    private static MSNavigationActivity startAndChoose(int item) throws Exception {
        MSNavigationActivity activity = Launcher.startSetUp().get();
        // Idling runs the work posted during start-up, so the drawer exists before it is looked
        // up. The second idle lets the chosen item's fragment appear.
        ShadowLooper.idleMainLooper();
        NavigationView drawer = activity.findViewById(UiResources.UiIds.navigationView);
        activity.onDrawerItemSelected(drawer.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static <T> T shown(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        // Returns the first visible fragment of the type, or null, so callers can poll for a
        // fragment that appears later.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each sleep, so a condition that is already true
            // returns at once without idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Idling delivers what background threads post to the main looper; without it the
            // condition could not change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String row(ListView table, int index) {
        @SuppressWarnings("unchecked")
        Map<String, String> row = (Map<String, String>) table.getAdapter().getItem(index);
        // Each adapter item is a map whose data entry holds the shown value. Rows 0, 1 and 2 hold
        // voltage, version and temperature.
        return row.get("data");
    }

    @Test
    public void contactLoggerShowsItsValuesOrNotFound() throws Exception {
        MSNavigationActivity host = startAndChoose(ZonescanResources.IdRes.contactlogger);
        ContactDeviceFragment fragment = shown(host, ContactDeviceFragment.class);
        EditText number = fragment.getView().findViewById(R.id.etContactDevice);
        ListView table = fragment.getView().findViewById(R.id.lvContactDevice);

        number.setText("1002");
        fragment.getView().findViewById(R.id.bContactDevice).performClick();
        // The first row changes only when the read finishes, so the wait is on that row and the
        // later rows are checked directly.
        await(() -> row(table, 0).equals("2.9 V"), 30);
        assertEquals("5.3.2", row(table, 1));
        assertEquals("12.5 °C", row(table, 2));

        number.setText("4711");
        fragment.getView().findViewById(R.id.bContactDevice).performClick();
        String notFound = app.getString(R.string.not_found) + " - " + app.getString(R.string.outside_radio_window);
        TextView status = host.findViewById(UiResources.UiIds.statusTextView);
        await(() -> notFound.equals(status.getText().toString()), 60);
        assertEquals("-", row(table, 0));
    }

    @Test
    public void contactLoggerIsReadWhileAnotherBluetoothDeviceConnects() throws Exception {
        // A headset connection with an address other than the paired Commlink's is announced
        // before the app starts, and logger 1002 must still be read.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        ShadowLooper.idleMainLooper();

        ContactDeviceFragment fragment = shown(startAndChoose(ZonescanResources.IdRes.contactlogger), ContactDeviceFragment.class);
        ListView table = fragment.getView().findViewById(R.id.lvContactDevice);
        ((EditText) fragment.getView().findViewById(R.id.etContactDevice)).setText("1002");
        fragment.getView().findViewById(R.id.bContactDevice).performClick();
        await(() -> row(table, 0).equals("2.9 V"), 30);
        assertEquals("12.5 °C", row(table, 2));
    }

    private static int[] histogram(int peak) {
        // Makes 127 bins with counts 40 and 25 at peak and peak + 1, so peak must be at most 125.
        // The three calls with peaks 30, 40 and 50 give each logger three days.
        int[] bins = new int[127];
        bins[peak] = 40;
        bins[peak + 1] = 25;
        return bins;
    }

    @Test
    public void readMeasurementsStoresDaysAndSoundOfReachedLoggers() throws Exception {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        int projectId = SelectionModel.getInstance().getProjectId();
        Area area = db.getAreaDao().findAreaForProjectAndName(projectId, "Default");
        // All three loggers join the Street set with a deployment ten days back, but only 1001 and
        // 1002 get days and sound below.
        Date deployed = new Date(System.currentTimeMillis() - 10 * 86400000L);
        Map<Integer, byte[]> sounds = new HashMap<>();
        ConfigAccess<Date, Date> sets = SelectionModel.getInstance().getLoggerRepository();
        sets.getOrCreateDeviceSetByName("Street");
        for (int serial : new int[]{1001, 1002, 1003}) {
            Logger logger = new Logger(serial);
            db.getLoggerDao().create(logger);
            sets.addLoggerToDeviceSet("Street", logger.getId());
            db.getLoggerDeploymentDao().create(new LoggerDeployment(area, logger, new GeoCoord(52.5, 13.4), deployed));
        }
        // One hour ago, rounded down to a whole second.
        Date recorded = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600000L);
        for (int serial : new int[]{1001, 1002}) {
            byte[] sound = new byte[2 * 1024];
            for (int i = 0; i < sound.length; i++) {
                // Adding the serial makes the two loggers' bytes differ, so if their data were
                // swapped the block comparison would fail.
                sound[i] = (byte) (i * 7 + serial);
            }
            sounds.put(serial, sound);
            // The two recording times lie one minute apart. The 2048 bytes come back as two
            // 1024-byte blocks.
            commlink.addLogger(serial, 2.9, 12.0, 5, 3, 2)
                    .setDays(Calendar.getInstance(), histogram(30), histogram(40), histogram(50))
                    .setSound(new CommlinkStandIn.Sound(new Date[]{recorded, new Date(recorded.getTime() + 60000)},
                            0x43, 1, 1, sound));
        }

        // the drawer's item starts the measurement screen: the set's loggers, then their table
        Intent started = shadowOf(startAndChoose(eu.alvavan.zonescan.multiscan.R.id.read_measurements))
                .getNextStartedActivity();
        // Robolectric only records started activities, so the recorded intent is used to build and
        // run the measurement activity.
        MSMeasurementActivity host = Robolectric.buildActivity(MSMeasurementActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        host.findViewById(ZonescanResources.IdRes.bSelectTime).performClick();
        ShadowLooper.idleMainLooper();
        LoggerTableFragment table = shown(host, LoggerTableFragment.class);
        // The job counts as finished once the retry fragment is visible, with up to 120 seconds
        // allowed.
        await(() -> shown(host, RetryCommunicationFragment.class) != null, 120);

        // Only the unreached 1003 is offered for retry, and the project property lists it as 1003
        // followed by &&.
        assertEquals(Collections.singleton(1003),
                ReflectionHelpers.getField(shown(host, RetryCommunicationFragment.class), "loggerIds"));
        assertEquals("1003&&", SelectionModel.getInstance().getProjectProperty("loggerIds.not.reached"));
        ListView rows = table.getView().findViewById(eu.alvavan.common.android.zonescan.R.id.lvLoggers);
        @SuppressWarnings("unchecked")
        Map<String, String> last = (Map<String, String>) rows.getAdapter().getItem(2);
        // Row 2 is the third logger, 1003, whose score shows the not-found text.
        assertEquals("1003", last.get("loggerNumber"));
        assertEquals(app.getString(R.string.not_found), last.get("leakScore"));

        List<LoggerDeployment> deployments = db.getLoggerDeploymentDao().queryForAll();
        File wav = new File(AppUtils.getDownloadsDirectory(), "WAV");
        for (LoggerDeployment deployment : deployments) {
            int serial = deployment.getDevice().getSerialNo();
            List<Measurement> days = db.getMeasurementDao().queryForAll().stream()
                    .filter(m -> m.getDeploymentId().equals(deployment.getId())).collect(Collectors.toList());
            List<SoundSignal> signals = db.getSoundSignalDao().queryForAll().stream()
                    .filter(sig -> days.stream().anyMatch(m -> m.getId().equals(sig.getMeasurementId())))
                    .collect(Collectors.toList());
            // 1003 was never reached, so it has no measurement rows.
            if (serial == 1003) {
                assertEquals(0, days.size());
                continue;
            }
            // Each reached logger has one measurement per histogram day and one sound signal in
            // two blocks, the second equal to bytes 1024 to 2047. It also has two WAV files with
            // _Logger and its serial followed by _B in the name.
            assertEquals(3, days.size());
            assertEquals(1, signals.size());
            SignalMeasBlock[] blocks = signals.get(0).getSignalBlocks();
            assertEquals(2, blocks.length);
            assertArrayEquals(Arrays.copyOfRange(sounds.get(serial), 1024, 2048), blocks[1].getData());
            assertEquals(2, wav.list((dir, name) -> name.contains("_Logger" + serial + "_B")).length);
        }
        // Two loggers with three days each give 6 histogram rows.
        assertEquals(6, db.getMeasurementHistogramDao().queryForAll().size());
    }

    /**
     * Checks the regular expression that LoggerUtils builds from a saved serial against Commlink
     * device names.
     */
    @Test
    public void linkNamePatternMatchesTheCommlinkNames() {
        // seven digits anywhere in the name
        assertTrue("CL1234567".matches(LoggerUtils.getLinkPattern(app)));
        assertTrue("ZS-1234567-2".matches(LoggerUtils.getLinkPattern(app)));
        assertTrue(!"CL1234568".matches(LoggerUtils.getLinkPattern(app)));
        // short names match whole, either case of the CL/ZS prefix
        LoggerUtils.saveLinkPattern(app, "CL12345");
        assertTrue("cl12345".matches(LoggerUtils.getLinkPattern(app)));
        assertTrue(!"CL123456".matches(LoggerUtils.getLinkPattern(app)));
        // names of nine characters or more match as prefix
        LoggerUtils.saveLinkPattern(app, "zs9876543A");
        assertTrue("ZS9876543A-02".matches(LoggerUtils.getLinkPattern(app)));
    }
}
