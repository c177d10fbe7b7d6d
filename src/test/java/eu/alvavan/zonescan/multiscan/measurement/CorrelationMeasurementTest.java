package eu.alvavan.zonescan.multiscan.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.correlation.measurement.CalculationResultFragment;
import eu.alvavan.common.android.ui.correlation.measurement.SynchronizationInfoFragment;
import eu.alvavan.common.android.ui.gps.GpsControlsFragment;
import eu.alvavan.common.android.ui.setup.DefaultProjectProvider;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.android.zonescan.correlation.DeployLoggerFragment;
import eu.alvavan.common.android.zonescan.fragments.DriveByFragment;
import eu.alvavan.common.android.zonescan.fragments.ZoneScanMapFragment;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.stubs.commlink.CommlinkStandIn;
import eu.alvavan.stubs.commlink.ShadowCommlinkDevice;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;
import eu.alvavan.zonescan.multiscan.settings.MSMeasurementStartActivity;

/**
 * The drawer's "correlate" and "logger_sleep_mode" jobs through their screens, two loggers in the
 * selected set and the Commlink stand-in paired.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCommlinkDevice.class)
public class CorrelationMeasurementTest {

    private Application app;
    private CommlinkStandIn commlink;
    private CommlinkStandIn.Logger first;
    private CommlinkStandIn.Logger second;
    private ActivityController<MSMeasurementActivity> controller;
    private MSMeasurementActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives a model on fresh state. tearDown pairs it with FreshSelectionModel.stop.
        SelectionModel model = FreshSelectionModel.start();
        model.ensureProject(new DefaultProjectProvider());
        model.selectArea("Default");
        ConfigAccess<Date, Date> sets = model.getLoggerRepository();
        sets.getOrCreateDeviceSetByName("Street");
        for (int serial : new int[]{2100301, 2100302}) {
            sets.addLoggerToDeviceSet("Street", sets.getOrCreate(serial).getId());
        }
        // Without these permissions and an enabled GPS provider, the GPS tracker could not run and
        // the simulated fixes in deployAt would never arrive.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The link pattern is saved before pairing. Its digits are those of the paired device name
        // "CL1234567".
        LoggerUtils.saveLinkPattern(app, "1234567");
        commlink = new CommlinkStandIn(236, 4.0);
        first = commlink.addLogger(2100301, 2.8, 11.0, 5, 3, 1);
        second = commlink.addLogger(2100302, 2.9, 12.5, 5, 3, 2);
        ShadowCommlinkDevice.pair(app, commlink, "00:11:22:33:44:55", "CL1234567");
    }

    @After
    public void tearDown() {
        // MSApplication's crash handler would end the test JVM on a later test's background error.
        Thread.setDefaultUncaughtExceptionHandler(null);
        FreshSelectionModel.stop();
    }

    /** Starts the measurement screen with the intent the drawer item builds. */
    private void start(boolean loggerSleepMode) {
        Intent intent = new Intent(app, MSMeasurementActivity.class);
        // onlyProgram true with loggerSleepMode chooses between the correlate job and the sleep
        // job. The drive-by test passes onlyProgram false instead.
        intent.putExtra("onlyProgram", true);
        intent.putExtra("loggerSleepMode", loggerSleepMode);
        controller = Robolectric.buildActivity(MSMeasurementActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work that setup posted, before the test touches any views.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the measurement screen from the navigation screen's drawer item of that title. */
    private void startFromDrawer(int title) throws Exception {
        // Points the navigation screen's online map at this machine for its tiles.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("online.map.tile.host", "localhost").commit();
        MSNavigationActivity navigation = Launcher.startSetUp().get();
        ArrayList<android.view.View> item = new ArrayList<>();
        // The row is found by the drawer item's title text. Its parent, the clickable row, gets
        // the click. If no view carries the title, get(0) throws.
        navigation.findViewById(UiIds.navigationView).findViewsWithText(item, app.getString(title),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        ((android.view.View) item.get(0).getParent()).performClick();
        // Building from the intent the navigation screen started means the test uses exactly the
        // extras the drawer item sets.
        controller = Robolectric.buildActivity(MSMeasurementActivity.class, shadowOf(navigation).getNextStartedActivity()).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks the condition first, then sleeps 50 ms and idles the main looper each round, so
     * posted callbacks can make progress. Once the deadline passes it fails with "timed out"
     * instead of returning.
     */
    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return (T) fragment;
            }
        }
        return null;
    }

    private <T extends Fragment> T awaitShown(Class<T> type, int seconds) throws InterruptedException {
        Supplier<T> fragment = () -> shown(type);
        // The supplier is called again after the wait, so the returned fragment is the one visible
        // now.
        await(() -> fragment.get() != null, seconds);
        return fragment.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The tutorial prompt's first button. */
    private void confirm(String prompt) throws InterruptedException {
        // The headline resource is named from the prompt, e.g. "confirm_calc" becomes
        // "confirm_calc_headline". An unknown name yields id 0, and getString then throws.
        String headline = app.getString(app.getResources().getIdentifier(prompt + "_headline", "string", app.getPackageName()));
        Supplier<Dialog> shownPrompt = () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only the latest dialog counts, and only while it is showing with this exact
            // headline. An earlier tutorial dialog therefore cannot be confirmed by mistake.
            return latest != null && latest.isShowing() && latest.findViewById(UiIds.tutorial_headline) != null
                    && headline.equals(((android.widget.TextView) latest.findViewById(UiIds.tutorial_headline)).getText().toString())
                    ? latest : null;
        };
        await(() -> shownPrompt.get() != null, 120);
        Dialog dialog = shownPrompt.get();
        dialog.findViewById(UiIds.tour_btn_main).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The map goes to the GPS position; the logger number entered is deployed under the pin. */
    private void deployAt(double latitude, double longitude) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The fix has 5 m accuracy and the current time, and is handed to the shadow location
        // manager the map's GPS listens to.
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // The MapView is the container's first child.
        MapView map = (MapView) ((android.view.ViewGroup) shown(ZoneScanMapFragment.class).getView()
                .findViewById(UiIds.mapview_container)).getChildAt(0);
        // Waits until the map centre has followed the fix to within 1e-6 degrees of latitude.
        await(() -> Math.abs(map.getModel().mapViewPosition.getCenter().latitude - latitude) < 1e-6, 10);
        // the pin's point is projected through the position of the last drawn frame; no frame is drawn here
        map.getModel().frameBufferModel.setMapPosition(map.getModel().mapViewPosition.getMapPosition());
        // The scan button opens the number dialog, and OK accepts the number it holds. The
        // assertions below expect the first call to deploy 2100301 and the second 2100302.
        click(IdRes.bScanLogger);
        Dialog numberDialog = ShadowDialog.getLatestDialog();
        numberDialog.findViewById(IdRes.okBtn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Quick correlation of the selected loggers, through the settings screen (the type and
     * interval chosen there, null keeps them), up to the deploy map.
     */
    private void programQuickCorrelation(boolean fromDrawer, String type, String interval) throws Exception {
        // fromDrawer reaches the screen through the navigation activity's drawer. Otherwise the
        // drawer's intent is built directly.
        if (fromDrawer) {
            startFromDrawer(eu.alvavan.zonescan.multiscan.R.string.Correlation);
        } else {
            start(false);
        }
        click(IdRes.bSelectTime);
        click(UiIds.bProgramLoggers);
        // Programming starts the settings screen for a result. Robolectric does not run it, so the
        // test builds it from that intent and returns its result by hand.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MSMeasurementStartActivity.class.getName(), settings.getComponent().getClassName());
        MSMeasurementStartActivity start = Robolectric.buildActivity(MSMeasurementStartActivity.class, settings).setup().get();
        // A null type keeps the stored settings. When a type is given, the type and interval are
        // set together.
        if (type != null) {
            ((ListPreference) start.findPreference("correlation_types")).setValue(type);
            ((ListPreference) start.findPreference("correlation_interval")).setValue(interval);
        }
        start.findViewById(eu.alvavan.zonescan.multiscan.R.id.bStartMeasurement).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        // Handing RESULT_OK back lets the measurement activity program the loggers and move on to
        // the deploy map.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        awaitShown(DeployLoggerFragment.class, 120);
    }

    @Test
    public void quickCorrelationProgramsDeploysCollectsAndCalculates() throws Exception {
        // programming from the drawer's "correlate": both loggers get the recording start the settings hold
        programQuickCorrelation(true, null, null);
        // The anonymous subclass's initializer loads the current project's sync settings, so the
        // recording start the app stored can be read.
        Date recording = new eu.alvavan.common.android.io.commlink.SyncSettings() {{
            load(SelectionModel.getInstance().getProjectId());
        }}.getCorrelationStart();
        Calendar c = Calendar.getInstance();
        c.setTime(recording);
        // The loggers hold the start as the minute of the day, e.g. 14:05 becomes 14·60 + 5 = 845.
        int minuteOfDay = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        assertEquals(Integer.valueOf(minuteOfDay), first.getCorrelationStart());
        assertEquals(Integer.valueOf(minuteOfDay), second.getCorrelationStart());

        // deployment at two GPS positions
        GpsControlsFragment gps = shown(GpsControlsFragment.class);
        // Tracking is clicked on only when it is off, after which it must be running.
        if (!gps.getGpsTracker().isTracking()) {
            gps.getView().findViewById(UiIds.bEnableGpsTracking).performClick();
        }
        assertTrue(gps.getGpsTracker().isTracking());
        // The two fixes are 0.0007 degrees of latitude apart, about 78 m.
        deployAt(52.5201, 13.4049);
        deployAt(52.5208, 13.4049);
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        List<LoggerDeployment> deployments = db.getLoggerDeploymentDao().queryForAll();
        assertEquals(2, deployments.size());
        for (LoggerDeployment deployment : deployments) {
            // The first deployment made belongs to serial 2100301, at the first position.
            double latitude = deployment.getDevice().getSerialNo() == 2100301 ? 52.5201 : 52.5208;
            assertEquals(latitude, deployment.getCoord().getLat(), 1e-4);
        }

        // the countdown runs out: recording, then its end
        byte[] sound = new byte[2 * 1024];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) (100 * Math.sin(i / 5.0));
        }
        for (CommlinkStandIn.Logger logger : new CommlinkStandIn.Logger[]{first, second}) {
            // The recording window runs from the programmed start to one minute later.
            logger.setSound(new CommlinkStandIn.Sound(new Date[]{recording, new Date(recording.getTime() + 60000)},
                    0x43, 1, 1, sound));
        }
        // Each round advances the main looper's clock by 10 minutes, at most 30 rounds or 5 hours.
        // It then sleeps 2.5 s of real time, longer than the two-second delay noted below, and
        // runs what was posted.
        for (int i = 0; i < 30 && shown(SynchronizationInfoFragment.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            // the collection screen follows two seconds after the recording's end
            Thread.sleep(2500);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(shown(SynchronizationInfoFragment.class));

        // collection reads the sound of both, then the calculation
        click(UiIds.bStartSync);
        // The calculation starts only after its tutorial prompt is confirmed.
        confirm("confirm_calc");
        awaitShown(CalculationResultFragment.class, 10);
        await(() -> activity.findViewById(UiIds.bCalcFinished).isShown(), 60);
        // the one correlation done is the whole calculation
        assertEquals("100%", ((TextView) activity.findViewById(UiIds.tvPCalcProgress)).getText().toString());
        // One sound signal per logger, and one correlation for the single pair.
        assertEquals(2, db.getSoundSignalDao().queryForAll().size());
        assertEquals(1, db.getCorrelationDao().queryForAll().size());

        click(UiIds.bCalcFinished);
        // Finishing the calculation starts the navigation screen and closes this one.
        assertEquals(MSNavigationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringTheMeasurementAbortsToTheMenu() throws Exception {
        // three recordings, one each 30 minutes: 20 s each, then the pause
        programQuickCorrelation(false, "8", "30");
        for (CommlinkStandIn.Logger logger : new CommlinkStandIn.Logger[]{first, second}) {
            assertEquals(3, logger.getCorrelationBlocks());
            // The pause is the 30-minute interval in seconds minus the 20 s recording, 1800 − 20 =
            // 1780.
            assertEquals(30 * 60 - 20, logger.getCorrelationPause());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Programming stores a non-zero radio start time, and the abort must reset it to 0.
        assertTrue(prefs.getLong("radioStartTime", 0) != 0);

        activity.onBackPressed();
        confirm("abort_measurement");
        assertEquals(0, prefs.getLong("radioStartTime", 0));
        assertEquals(MSNavigationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void driveByReadsTheReachableLoggersOntoTheMap() throws Exception {
        SelectionModel model = SelectionModel.getInstance();
        Project2<Date> project = model.getProjectRepository().getEntity(model.getProjectId());
        // The project is switched to drive-by before the activity starts, so the screen opens its
        // drive-by job.
        project.setOperatingType(OperatingType.DRIVEBY);
        model.getProjectRepository().save(project);
        // One hour ago, truncated to whole seconds.
        Date recorded = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600000L);
        byte[] sound = new byte[2 * 1024];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) (100 * Math.sin(i / 5.0));
        }
        for (CommlinkStandIn.Logger logger : new CommlinkStandIn.Logger[]{first, second}) {
            logger.setDays(Calendar.getInstance(), new int[127])
                    .setSound(new CommlinkStandIn.Sound(new Date[]{recorded, new Date(recorded.getTime() + 60000)},
                            0x43, 1, 1, sound));
        }
        // The deployments are ten days old, well before the recording.
        Date deployed = new Date(System.currentTimeMillis() - 10 * 86400000L);
        int serial = 2100301;
        for (double latitude : new double[]{52.5201, 52.5208}) {
            // serial++ pairs 2100301 with 52.5201 and 2100302 with 52.5208.
            model.getLoggerDeploymentRepository().createDeployment(model.getLoggerRepository().findBySerialNo(serial++).getId(),
                    model.getAreaId(), new GeoCoord(latitude, 13.4049), deployed);
        }

        // the drawer's read_measurements
        Intent intent = new Intent(app, MSMeasurementActivity.class);
        intent.putExtra("onlyProgram", false);
        intent.putExtra("loggerSleepMode", false);
        controller = Robolectric.buildActivity(MSMeasurementActivity.class, intent).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        click(IdRes.bSelectTime);

        // the map reads the loggers the Commlink hears: the sound of each deployed logger is stored
        awaitShown(DriveByFragment.class, 10);
        // "".equals is false on null, so the wait lasts until the property exists and is empty.
        await(() -> "".equals(model.getProjectProperty("loggerIds.not.reached")), 120);
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        assertEquals(2, db.getSoundSignalDao().queryForAll().size());
        // Counting distinct deployment ids shows that each of the two deployments got at least one
        // measurement.
        assertEquals(2, db.getMeasurementDao().queryForAll().stream().map(m -> m.getDeploymentId()).distinct().count());
    }

    @Test
    public void sleepModeProgramsBothLoggersAsleepAndRestarts() throws Exception {
        start(true);
        click(IdRes.bSelectTime);
        confirm("loggers_sleep");
        await(() -> activity.isFinishing(), 120);
        // Sleep mode gives both loggers the same measurement start and leaves their correlation
        // start unset.
        assertEquals(3000, first.getMeasurementStart());
        assertEquals(3000, second.getMeasurementStart());
        assertNull(first.getCorrelationStart());
        assertNull(second.getCorrelationStart());
        assertEquals(MSNavigationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
