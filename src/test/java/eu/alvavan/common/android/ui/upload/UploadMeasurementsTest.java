package eu.alvavan.common.android.ui.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import eu.alvavan.common.android.io.R;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.io.prefs.PrefKeys;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.stubs.mapserver.MapServerStandIn;
import eu.alvavan.stubs.uploadserver.UploadServerStandIn;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Upload of the chosen days to the server (its stand-in on this machine), from the dialog that
 * the navigation screen's options item "upload" opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadMeasurementsTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Date today = DateUtils.startOfDay(new Date());
    /**
     * Two measurement times at 02:00 (7,200,000 ms after midnight), three days and two days before
     * today; the two hours keep each time inside its own calendar day, so entryName finds it by
     * date.
     */
    private final Date[] measured = {
            new Date(today.getTime() - 3 * DAY + 7200000L), new Date(today.getTime() - 2 * DAY + 7200000L)};
    /**
     * Filled by deployHarbour in loop order, one measurement per entry of measured for each
     * deployment, so index 0 and index measured.length are the first-day measurements of the two
     * deployments.
     */
    private final List<Measurement> measurements = new ArrayList<>();
    private UploadServerStandIn server;
    private MSNavigationActivity activity;
    private int projectId;
    private int areaId;

    @Before
    public void setUp() throws Exception {
        // A new selection model is started before the application's onCreate runs again for this
        // test; tearDown stops it.
        FreshSelectionModel.start();
        RuntimeEnvironment.getApplication().onCreate();
        // Runs every AsyncTask body directly on the calling thread, so an upload completes while
        // the looper is idled instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        server = new UploadServerStandIn(folder.getRoot(), "survey", LoggerUtils.encodeForDevice(app, "secret"));
        // The data is seeded and the project selected before the navigation screen is started.
        deployHarbour();
        // the online map's tiles from this machine, as the start command has it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("online.map.tile.host", "localhost").commit();
        activity = Launcher.startSetUp().get();
    }

    @After
    public void tearDown() {
        // Stopped after every test, whatever its outcome.
        server.stop();
        // Undoes the inline executor for whatever runs next.
        ShadowPausedAsyncTask.reset();
        FreshSelectionModel.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void chosenDaysAreUploadedAndTheSuccessShows() throws Exception {
        settings("secret");
        upload(false);

        // Four entries in all; for each measured day, the entry named for that date must hold
        // exactly two LoggerDataRecords, matching the two loggers, each stamped with that day's
        // measurement time.
        Map<String, List<Chunk<Date, Date>>> entries = server.getEntries();
        assertNotNull(server.getReceived());
        assertEquals(4, entries.size());
        for (Date day : measured) {
            String name = entryName(entries, day);
            int records = 0;
            for (Chunk<Date, Date> chunk : entries.get(name)) {
                if (chunk instanceof LoggerDataRecord) {
                    assertEquals(day, ((LoggerDataRecord<Date, Date>) chunk).timestamp);
                    records++;
                }
            }
            assertEquals(name, 2, records);
        }
        // Success is reported by a toast, not by a dialog.
        assertEquals(string(R.string.Alvavan_cloud_upload_success), ShadowToast.getTextOfLatestToast());
        // no error or warning after the progress
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // Both sides are cut to the start of the day, so the time at which the date was stored
        // does not matter.
        assertEquals(DateUtils.startOfDay(new Date()),
                DateUtils.startOfDay(SelectionModel.getInstance().getProjectProperty(PrefKeys.lastUploadDate)));
    }

    @Test
    public void entriesTheServerCannotReadBringTheWarningDialog() throws Exception {
        // an area name longer than a chunk string (255 bytes) is not written readably
        SelectionModel.getInstance().getDataRepository().getRecordRepository()
                .createEntry(projectId, new String(new char[300]).replace('\0', 'S'));
        settings("secret");
        // With all areas checked, the upload takes the long-named area as well as North.
        upload(true);

        // The warning comes first, and only after its positive button is clicked and the looper
        // idled does the flow go on to the list of unreadable entries.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.Alvavan_cloud_upload_warning), shadowOf(question).getMessage());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected message is built from the server's own entry names in its key set's order:
        // one line per entry, joined with newlines, four in all.
        List<String> lines = new ArrayList<>();
        for (String entry : server.getEntries().keySet()) {
            lines.add(entry + " could not be read");
        }
        assertEquals(4, lines.size());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.join("\n", lines), shadowOf(shown).getMessage());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorLine() throws Exception {
        settings("wrong");
        upload(false);

        assertNull(server.getReceived());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.Could_not_upload), shadowOf(error).getTitle());
        assertEquals("Upload failed: Wrong user or password: survey", shadowOf(error).getMessage());
        // The last-upload date is still the four-days-back value that deployHarbour stored.
        assertEquals(DateUtils.addDays(today, -4), SelectionModel.getInstance().getProjectProperty(PrefKeys.lastUploadDate));
    }

    @Test
    public void anErrorStatusWithoutTextShowsTheErrorAndKeepsTheLastUploadDate() throws Exception {
        // a server at the address that has no measurement import: 404 without a body
        MapServerStandIn otherServer = new MapServerStandIn();
        try {
            settings(otherServer.getIndexUrl().replace(MapServerStandIn.INDEX_PATH, "/"), "secret");
            upload(false);
        } finally {
            otherServer.stop();
        }

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.Could_not_upload), shadowOf(error).getTitle());
        assertEquals(DateUtils.addDays(today, -4), SelectionModel.getInstance().getProjectProperty(PrefKeys.lastUploadDate));
    }

    @Test
    public void preparingTheUploadKeepsTheNodeADrawnPipeSharesWithACorrelatedPipe() {
        DataFactory<Date, Date, Date> data = SelectionModel.getInstance().getDataRepository();
        Measurement first = measurements.get(0);
        // The second deployment's first-day measurement, so the correlation joins the two loggers
        // on the same day.
        Measurement second = measurements.get(measured.length);
        Correlation correlation = (Correlation) data.getMeasurementAccess().newCorrelation();
        correlation.setSoundSignal1(signalOf(first));
        correlation.setSoundSignal2(signalOf(second));
        correlation.setLoggerDeployment1(first.getDeployment());
        correlation.setLoggerDeployment2(second.getDeployment());
        correlation.setMeasStartTime(first.getMeasStartTime());
        data.getMeasurementAccess().saveCorrelation(correlation);
        ChartAccess<Date> pipes = data.getChartAccess();
        Project2<?> project = SelectionModel.getInstance().getProject();
        // Three nodes in a north-south line at longitude 13.4; b, at 52.5, is shared by the drawn
        // pipe a–b and the connection b–c.
        PipeNode2 a = pipes.newNode(project, new GeoCoord(52.49, 13.4), null);
        PipeNode2 b = pipes.newNode(project, new GeoCoord(52.5, 13.4), null);
        PipeNode2 c = pipes.newNode(project, new GeoCoord(52.51, 13.4), null);
        // a–b is saved as a drawn pipe with no link to either deployment.
        pipes.savePipe(pipes.createSegment(projectId, null, a, b, null), "survey", false, data.getDateTimeType());
        PipeSegment bc = (PipeSegment) pipes.createSegment(projectId, null, b, c, null);
        bc.setPipeLength(1100);
        bc.setDiameter(PipeDiameter.DIAM_100);
        bc.setMaterial(PipeMaterial.CAST_IRON);
        // b–c, with length 1100, is saved as the connection between the two correlated
        // deployments.
        pipes.saveConnection(first.getDeploymentId(), second.getDeploymentId(), Collections.singletonList(bc));
        settings("secret");

        // Only opening the dialog runs the preparation; the upload button is never pressed in this
        // test.
        shadowOf(activity).clickMenuItem(ZonescanResources.IdRes.upload_menu);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getFragmentManager().findFragmentByTag(UploadMeasurementsDialog.class.getName()));
        List<Integer> nodes = new ArrayList<>();
        for (PipeNode2 node : pipes.getPipeNodes(projectId)) {
            nodes.add(node.getId());
        }
        // After the preparation, node b must still exist, the kept connection must still start at
        // b, and its other end must still be one of the project's nodes.
        assertTrue(nodes.contains(b.getId()));
        Pipe<Date> kept = pipes.getSegmentsBetween(first.getDeploymentId(), second.getDeploymentId()).get(0);
        assertEquals(b.getId(), kept.getNode1().getId());
        assertTrue(nodes.contains(kept.getNode2().getId()));
    }

    @Test
    public void missingSettingsLeadToTheAccountSettings() {
        // This test stores no account settings, so the options item shows a snackbar rather than
        // opening the upload dialog.
        shadowOf(activity).clickMenuItem(ZonescanResources.IdRes.upload_menu);
        shadowOf(Looper.getMainLooper()).idle();

        // The snackbar's action starts AccountSettingsActivity, and no upload dialog fragment has
        // been added.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(AccountSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.getFragmentManager().findFragmentByTag(UploadMeasurementsDialog.class.getName()));
    }

    /** Project Harbour, area North, two loggers with a measurement on each of two days. */
    private void deployHarbour() {
        DataFactory<Date, Date, Date> data = SelectionModel.getInstance().getDataRepository();
        Project2<Date> project = data.getRecordRepository().create("Harbour", OperatingType.LIFT_AND_SHIFT);
        projectId = project.getId();
        areaId = data.getRecordRepository().createEntry(projectId, "North").getId();
        StreamAccess<Date, Date, Date> streams = data.getStreamAccess();
        // Two loggers, both deployed five days before today at the same coordinate, which is
        // before the first measured day.
        for (int serial : new int[]{1400101, 1400102}) {
            int loggerId = data.getConfigAccess().getOrCreate(serial).getId();
            data.getLoggerAccess().createDeployment(loggerId, areaId, new GeoCoord(52.5, 13.4), DateUtils.addDays(today, -5));
        }
        // Every deployment gets one measurement per measured time, each one minute long (60,000
        // ms), with sampling time 1 and the same six-byte payload.
        for (Object deployment : data.getLoggerAccess().findDeploymentsForProject(projectId)) {
            for (Date time : measured) {
                Measurement m = (Measurement) streams.createMeasurement(project);
                m.setDeployment((eu.alvavan.common.sensor.logger.LoggerDeployment2<Date, ?>) deployment);
                m.setMeasStartTime(time);
                m.setMeasStopTime(new Date(time.getTime() + 60000L));
                m.setReadTime(time);
                m.setSamplingTime(1);
                streams.saveMeasurement(m, new byte[]{10, 0, 40, 0, 20, 0});
                measurements.add(m);
            }
        }
        // The project is selected before its last-upload date is set.
        SelectionModel.getInstance().selectProject("Harbour");
        // the last upload was the day before the first measurement: from then until today
        SelectionModel.getInstance().setProjectProperty(PrefKeys.lastUploadDate, DateUtils.addDays(today, -4));
    }

    /**
     * Creates and saves a 16-bit PCM sound signal for m, starting at m's start time and with a
     * null block list; the correlation takes one signal per side.
     */
    private SoundSignal signalOf(Measurement m) {
        SoundSignal signal = (SoundSignal) SelectionModel.getInstance().getDataRepository().getStreamAccess().createSoundSignal();
        signal.setMeasurement(m);
        signal.setMeasStartTime(m.getMeasStartTime());
        signal.setSoundSignalType(SoundCodec.PCM_16BIT);
        SelectionModel.getInstance().getDataRepository().getStreamAccess().saveSoundSignal(signal, null);
        return signal;
    }

    private void settings(String password) {
        settings(server.getAddress(), password);
    }

    /** The account settings, with the password hashed as the options item stores it. */
    private void settings(String address, String password) {
        // commit writes synchronously, so the values are in place before the options item is
        // clicked, and the hashed flag marks the password as already encoded.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server.project", "Harbour")
                .putString("server.address", address)
                .putString("server.user", "survey")
                .putString("server.password", LoggerUtils.encodeForDevice(activity, password))
                .putBoolean("server.password.hashed", true).commit();
    }

    /**
     * Opens the dialog through the options item, sets the all-areas checkbox, presses upload and
     * idles the looper; with the inline executor, this returns only after the upload and its toast
     * or dialog.
     */
    private void upload(boolean allAreas) {
        shadowOf(activity).clickMenuItem(ZonescanResources.IdRes.upload_menu);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(UploadMeasurementsDialog.class.getName());
        ((CheckBox) dialog.getView().findViewById(eu.alvavan.common.android.ui.R.id.cbUploadAreas)).setChecked(allAreas);
        dialog.getView().findViewById(eu.alvavan.common.android.ui.R.id.upload_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first entry name ending with the day's yyyy-MM-dd date followed by .zbn; if no
     * name matches, the test fails with the list of names.
     */
    private static String entryName(Map<String, List<Chunk<Date, Date>>> entries, Date day) {
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day);
        for (String name : entries.keySet()) {
            if (name.endsWith(date + ".zbn")) {
                return name;
            }
        }
        throw new AssertionError("no entry for " + date + " in " + entries.keySet());
    }

    /**
     * Reads resource text from the application, so the assertions compare against the same string
     * the screen shows.
     */
    private static String string(int id) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getString(id);
    }
}
