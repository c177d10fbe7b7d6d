/*
 * Checks that ImportDataActivity, opened by a VIEW intent on a file, imports .zbn project exports,
 * .zbz zips holding them, .dst device-set files and .kml pipe files, and that it refuses truncated
 * archives and unknown extensions. Test data is built through the app's repositories and
 * exporters. emptyDatabase then closes and deletes the database, clears the preferences and
 * restarts the app, so the import meets a fresh database as on another device. open drives the
 * activity through its lifecycle and idles the main looper. Because setUp makes AsyncTasks run
 * inline, the import has finished by the time the assertions read back through
 * SelectionModel.getInstance().
 */
package eu.alvavan.common.android.zonescan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import eu.alvavan.common.android.io.R2;
import eu.alvavan.common.android.io.share.DeviceSetExporter;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.chunk.importer.ProjectExporter;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.kml.KmlExporter2;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sound.SoundCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A file opened with the app (a VIEW intent) is imported into the database. The files are made
 * by the app's own exporters on a database that is then thrown away, as on another device.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportDataActivityTest {

    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000; the long literal makes every offset
     * built from it long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * serial % 10 gives 1 and 2, which become each logger's leak value, last sound sample and
     * latitude offset, so the two loggers' imported data can be told apart.
     */
    private static final int[] SERIALS = {1400101, 1400102};

    /**
     * Midnight ten days back. As an instance field it starts at that value in every test, since
     * JUnit builds a new instance per test; tests that shift it only shift their own copy.
     */
    private Date deployed = DateUtils.startOfDay(new Date(System.currentTimeMillis() - 10 * DAY));
    /**
     * 02:00 on the fifth day after deployment; the exporter and the measurement lookups use its
     * start of day.
     */
    private Date measured = new Date(deployed.getTime() + 5 * DAY + 2 * 3600 * 1000L);

    @Before
    public void setUp() throws Exception {
        // The app must be running before anything reads SelectionModel.getInstance().
        startApp();
        // AsyncTasks run on the calling thread, so an import started by the activity ends within
        // the looper idle in open.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Undoes the inline executor and stops the selection model so the next test starts with a
        // new one.
        ShadowPausedAsyncTask.reset();
        FreshSelectionModel.stop();
        // the crash handler that MSApplication installs would end the test JVM on a later error
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** MSApplication starts on a database of its own, selecting its default project. */
    private static void startApp() throws Exception {
        // Also called by emptyDatabase once the database file is deleted, so onCreate then opens a
        // new, empty database.
        FreshSelectionModel.start();
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void zbnWithTwoLoggersAndTheirSoundSignals() throws Exception {
        // exportHarbour has already emptied the database, so everything asserted below can only
        // come from the import.
        open(file("harbour.zbn", exportHarbour()));

        SelectionModel model = SelectionModel.getInstance();
        assertEquals("Harbour", model.getProjectName());
        assertEquals("North", model.getAreaName());
        StreamAccess<Date, Date, Date> streams = model.getMeasurementSeriesRepository();
        List<? extends LoggerDeployment2<Date, Date>> deployments =
                model.getLoggerDeploymentRepository().findDeploymentsByArea(model.getAreaId());
        // serials sorts, so the order in which the repository returns deployments does not matter.
        assertEquals(Arrays.asList(SERIALS[0], SERIALS[1]), serials(devices(deployments)));
        for (LoggerDeployment2<Date, Date> deployment : deployments) {
            int serial = deployment.getDevice().getSerialNo();
            assertEquals(deployed, deployment.getDeployTime());
            // 1400101 gives 52.5 + 0.01 = 52.51 and 1400102 gives 52.52, as deployHarbourLoggers
            // wrote them.
            assertEquals(52.5 + serial % 10 / 100.0, deployment.getLat(), 1e-6);
            // Measurements are found by deployment and start of day, the same day the exporter was
            // given.
            Measurement m = (Measurement) streams.findMeasurementForDeploymentAndDate(deployment.getId(), DateUtils.startOfDay(measured));
            assertEquals(measured, m.getMeasStartTime());
            assertEquals(serial % 10, m.getLeakValue());
            assertNotNull(m.getHistogramData());
            SoundSignal signal = m.getSoundSignal();
            assertEquals(SoundCodec.PCM_16BIT, signal.getSoundSignalType());
            // Compared as strings so a mismatch shows the whole sample array.
            assertEquals(Arrays.toString(new int[]{1, -2, serial % 10}), Arrays.toString(signal.getSignalData()));
        }
        // The success toast is shown only after the data has been stored.
        assertEquals(RuntimeEnvironment.getApplication().getString(R2.String.Import_Successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zbzHoldingTheZbn() throws Exception {
        // One zip entry holding the .zbn bytes unchanged.
        open(file("harbour.zbz", zip(exportHarbour(), "harbour.zbn")));

        SelectionModel model = SelectionModel.getInstance();
        assertEquals("Harbour", model.getProjectName());
        assertEquals(2, model.getLoggerDeploymentRepository().findDeploymentsByArea(model.getAreaId()).size());
    }

    @Test
    public void zbzHoldingTheZbnInAFolderWithItsDirectoryEntry() throws Exception {
        // A directory entry comes first and carries no data; the importer must skip it and still
        // find the .zbn inside the folder.
        open(file("harbour.zbz", zip(exportHarbour(), "harbour/", "harbour/harbour.zbn")));

        SelectionModel model = SelectionModel.getInstance();
        assertEquals("Harbour", model.getProjectName());
        assertEquals(2, model.getLoggerDeploymentRepository().findDeploymentsByArea(model.getAreaId()).size());
    }

    @Test
    public void zbzCutOffInItsSecondEntryIsRefusedAndNothingImported() throws Exception {
        // Two entries with identical content, so the cut can be placed within the second one.
        byte[] zbz = zip(exportHarbour(), "harbour.zbn", "harbour2.zbn");
        // the archive ends a few bytes into the second entry's data, the first entry is whole
        int second = new String(zbz, StandardCharsets.ISO_8859_1).indexOf("PK\3\4", 4);
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset; the search starts
        // at 4 to skip the first entry's header. 30 bytes is the fixed size of a zip local file
        // header; after the name come 4 bytes of compressed data, which end early.
        open(file("harbour.zbz", Arrays.copyOf(zbz, second + 30 + "harbour2.zbn".length() + 4)));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The inflater's own message reaches the dialog unchanged.
        assertEquals("Unexpected end of ZLIB input stream", shadowOf(alert).getMessage().toString());
        // The first entry was complete, yet no project is stored: the failed archive imports
        // nothing.
        assertNull(SelectionModel.getInstance().getProjectRepository().findByName("Harbour"));
    }

    @Test
    public void filesOfOneDeploymentShareItAFileOfAnotherDeployDayMakesItsOwn() throws Exception {
        // deployed at 08:00; a file a day
        deployed = new Date(deployed.getTime() + 8 * 3600 * 1000L);
        // Each exportHarbour call empties the database, so the three files are independent exports
        // of the same loggers.
        byte[] firstDay = exportHarbour();
        // Kept because measured moves on by a day before the second export.
        Date first = measured;
        measured = new Date(measured.getTime() + DAY);
        byte[] secondDay = exportHarbour();
        // the same loggers deployed anew the next day
        deployed = new Date(deployed.getTime() + DAY);
        // Deploy time moved by a day: for the importer these are new deployments of the same
        // loggers.
        byte[] redeployed = exportHarbour();

        open(file("day1.zbn", firstDay));
        // The second file has the same deploy time, so its measurements join the deployments made
        // by the first file.
        open(file("day2.zbn", secondDay));

        SelectionModel model = SelectionModel.getInstance();
        List<? extends LoggerDeployment2<Date, Date>> deployments =
                model.getLoggerDeploymentRepository().findDeploymentsByArea(model.getAreaId());
        // Exactly two deployments, one per serial; the second file created none.
        assertEquals(Arrays.asList(SERIALS[0], SERIALS[1]), serials(devices(deployments)));
        StreamAccess<Date, Date, Date> streams = model.getMeasurementSeriesRepository();
        for (LoggerDeployment2<Date, Date> deployment : deployments) {
            for (Date day : new Date[]{first, measured}) {
                assertNotNull(streams.findMeasurementForDeploymentAndDate(deployment.getId(), DateUtils.startOfDay(day)));
            }
        }

        open(file("day3.zbn", redeployed));
        // The third file's different deploy time adds two deployments, giving 2 + 2 = 4.
        assertEquals(4, model.getLoggerDeploymentRepository().findDeploymentsByArea(model.getAreaId()).size());
    }

    @Test
    public void dstWithTwoSets() throws Exception {
        ConfigAccess<Date, Date> sets = SelectionModel.getInstance().getLoggerRepository();
        for (int serial : new int[]{1400101, 1400102, 1400103}) {
            // 1400101 and 1400102 go to Street, 1400103 to Park.
            String set = serial < 1400103 ? "Street" : "Park";
            // The set has to exist before a logger can be added to it.
            sets.getOrCreateDeviceSetByName(set);
            sets.addLoggerToDeviceSet(set, sets.getOrCreate(serial).getId());
        }
        File dst = new DeviceSetExporter().writeDstFile(RuntimeEnvironment.getApplication(), Arrays.asList("Street", "Park"));
        // The file is read before emptyDatabase runs, because the argument is evaluated first.
        byte[] content = emptyDatabase(FileUtils.readFileToByteArray(dst));

        open(file("sets.dst", content));

        // Fetched again because the earlier reference was taken before emptyDatabase closed that
        // database.
        sets = SelectionModel.getInstance().getLoggerRepository();
        assertEquals(2, sets.getAllDeviceSets().size());
        assertEquals(Arrays.asList(1400101, 1400102), serials(sets.findLoggersForDeviceSet("Street")));
        assertEquals(Arrays.asList(1400103), serials(sets.findLoggersForDeviceSet("Park")));
    }

    @Test
    public void kmlWithPipeBetweenTwoLoggerNodes() throws Exception {
        Project2<Date> project = openKmlForHarbour(exportHarbourPipe());

        DataFactory<Date, Date, Date> data = SelectionModel.getInstance().getDataRepository();
        ChartAccess<Date> pipes = data.getChartAccess();
        // Two nodes, one segment between them and one layer for that segment.
        assertEquals(2, pipes.getPipeNodes(project.getId()).size());
        assertEquals(1, pipes.getPipeSegments(project.getId()).size());
        assertEquals(1, pipes.getPipeLayers(project.getId()).size());
        for (LoggerDeployment2<Date, ?> deployment : data.getLoggerAccess().findDeploymentsForProject(project.getId())) {
            // Each logger stays linked to the node at its own coordinate.
            assertEquals(deployment.getCoord(), pipes.getDeploymentNode(deployment).getCoord());
        }
    }

    @Test
    public void kmlWithLoggersOnAPipeMissingFromTheFileImportsItsPipe() throws Exception {
        // Every Pipe UUID value is replaced up to the next '<' with a random UUID, so the file
        // refers to a pipe the database does not know.
        String kml = new String(exportHarbourPipe(), StandardCharsets.UTF_8)
                .replaceAll("(name=\"Pipe UUID\">)[^<]*", "$1" + UUID.randomUUID());

        Project2<Date> project = openKmlForHarbour(kml.getBytes(StandardCharsets.UTF_8));

        assertEquals(RuntimeEnvironment.getApplication().getString(R2.String.Import_Successful), ShadowToast.getTextOfLatestToast());
        ChartAccess<Date> pipes = SelectionModel.getInstance().getDataRepository().getChartAccess();
        // The pipe is created from the file's data rather than looked up.
        assertEquals(2, pipes.getPipeNodes(project.getId()).size());
        assertEquals(1, pipes.getPipeSegments(project.getId()).size());
    }

    @Test
    public void truncatedZbnIsRefusedWithTheLoaderMessage() throws Exception {
        byte[] zbn = exportHarbour();
        // the last chunk, the second logger's sound block, loses its end
        ImportDataActivity activity = open(file("harbour.zbn", Arrays.copyOf(zbn, zbn.length - 3)));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The loader's message names the chunk that could not be read whole.
        assertEquals("Unexpected chunk found: LS", shadowOf(alert).getMessage().toString());
        // The activity waits for the user to confirm the error.
        assertFalse(activity.isFinishing());
        // confirmed, the import ends with nothing to calculate: back to the app
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so they take hold only after it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Intent.ACTION_MAIN, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void fileOfUnknownExtensionReturnsToTheApp() throws Exception {
        // The bytes are a valid .zbn; only the extension is unknown.
        ImportDataActivity activity = open(file("harbour.txt", exportHarbour()));

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        // Nothing was imported before the activity returned to the app.
        assertNull(SelectionModel.getInstance().getProjectRepository().findByName("Harbour"));
    }

    @Test
    public void loggerDeployedAtTheSameTimeInAnotherProjectIsSkipped() throws Exception {
        // Exported first, so Quay is created in the new, empty database.
        byte[] zbn = exportHarbour();
        DataFactory<Date, Date, Date> data = SelectionModel.getInstance().getDataRepository();
        Project2<Date> quay = data.getRecordRepository().create("Quay", OperatingType.LIFT_AND_SHIFT);
        int pier = data.getRecordRepository().createEntry(quay.getId(), "Pier").getId();
        int loggerId = data.getConfigAccess().getOrCreate(SERIALS[0]).getId();
        // The first Harbour logger is already deployed in Quay's area Pier at exactly the file's
        // deploy time.
        data.getLoggerAccess().createDeployment(loggerId, pier, new GeoCoord(50, 10), deployed);

        open(file("harbour.zbn", zbn));

        SelectionModel model = SelectionModel.getInstance();
        assertEquals("Harbour", model.getProjectName());
        List<? extends LoggerDeployment2<Date, Date>> harbour =
                model.getLoggerDeploymentRepository().findDeploymentsByArea(model.getAreaId());
        // Only the second logger is deployed in Harbour; the first one's clashing deployment is
        // skipped.
        assertEquals(Arrays.asList(SERIALS[1]), serials(devices(harbour)));
        // The existing Pier deployment stays untouched.
        assertEquals(1, model.getLoggerDeploymentRepository().findDeploymentsByArea(pier).size());
    }

    private ImportDataActivity open(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // setup() takes the activity through create, start and resume, where it reads the intent's
        // file.
        ImportDataActivity activity = Robolectric.buildActivity(ImportDataActivity.class, view).setup().get();
        // Runs whatever the activity posted, including the inline AsyncTask callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Writes project Harbour (area North, two loggers with a measurement and a sound signal each) as a .zbn. */
    private byte[] exportHarbour() throws Exception {
        DataFactory<Date, Date, Date> data = SelectionModel.getInstance().getDataRepository();
        StreamAccess<Date, Date, Date> streams = data.getStreamAccess();
        // Creates Harbour and North, then deploys both loggers at the current deployed time.
        Project2<Date> project = deployHarbourLoggers(data);
        for (LoggerDeployment2<Date, ?> deployment : data.getLoggerAccess().findDeploymentsForProject(project.getId())) {
            int serial = deployment.getDevice().getSerialNo();
            Measurement m = (Measurement) streams.createMeasurement(project);
            m.setDeployment(deployment);
            m.setMeasStartTime(measured);
            m.setMeasStopTime(new Date(measured.getTime() + 60000L));
            m.setReadTime(measured);
            m.setSamplingTime(1);
            // Leak values 1 and 2 tell the loggers apart after import.
            m.setLeakValue(serial % 10);
            streams.saveMeasurement(m, new byte[]{10, 0, 40, 0, 20, 0});
            SoundSignal signal = (SoundSignal) streams.createSoundSignal();
            signal.setMeasurement(m);
            signal.setMeasStartTime(measured);
            signal.setSoundSignalType(SoundCodec.PCM_16BIT);
            signal.setSamplingRate(4096);
            SignalMeasBlock block = (SignalMeasBlock) streams.createSignalMeasBlock(signal);
            block.setMeasStartTime(measured);
            // Read as little-endian 16-bit samples these bytes are 1, -2 and serial % 10, the
            // values zbnWithTwoLoggersAndTheirSoundSignals expects.
            block.setData(new byte[]{1, 0, -2, -1, (byte) (serial % 10), 0});
            streams.saveSoundSignal(signal, Arrays.<SignalBlock<Date>>asList(block));
        }
        ProjectExporter<Date, Date, Date> exporter = new ProjectExporter<>(data);
        exporter.setProjectId(project.getId());
        // Only the day of the measurements is exported.
        exporter.setDate(DateUtils.startOfDay(measured));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out);
        // The bytes are captured first; the database they came from is then deleted.
        return emptyDatabase(out.toByteArray());
    }

    /** Writes project Harbour with a pipe between its two loggers, each on a pipe end, as a .kml. */
    private byte[] exportHarbourPipe() throws Exception {
        DataFactory<Date, Date, Date> data = SelectionModel.getInstance().getDataRepository();
        Project2<Date> project = deployHarbourLoggers(data);
        ChartAccess<Date> pipes = data.getChartAccess();
        List<? extends LoggerDeployment2<Date, ?>> deployments = data.getLoggerAccess().findDeploymentsForProject(project.getId());
        // Each node is placed at a logger's coordinate, so the pipe runs from one logger to the
        // other.
        PipeNode2 a = pipes.newNode(project, deployments.get(0).getCoord(), null);
        PipeNode2 b = pipes.newNode(project, deployments.get(1).getCoord(), null);
        pipes.savePipe(pipes.createSegment(project.getId(), null, a, b, null), "test", false, data.getDateTimeType());
        // The links between nodes and deployments are written to the file and checked again after
        // import.
        pipes.setDeploymentNode(a, deployments.get(0));
        pipes.setDeploymentNode(b, deployments.get(1));
        ByteArrayOutputStream kml = new ByteArrayOutputStream();
        KmlExporter2.export(data, project, kml, false);
        return emptyDatabase(kml.toByteArray());
    }

    /** Opens the .kml while project Other is selected and imports it into project Harbour, picked in the chooser. */
    private Project2<Date> openKmlForHarbour(byte[] kml) throws IOException {
        // the same loggers deployed in another project, the one the user picks
        DataFactory<Date, Date, Date> data = SelectionModel.getInstance().getDataRepository();
        // Created in the same database as Harbour below, so the chooser offers both projects.
        data.getRecordRepository().create("Other", OperatingType.LIFT_AND_SHIFT);
        SelectionModel.getInstance().selectProject("Other");
        // Harbour and its deployments exist before the file is opened, because the .kml is
        // imported into a chosen project rather than creating one.
        Project2<Date> project = deployHarbourLoggers(data);

        open(file("pipes.kml", kml));
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(ZonescanResources.IdRes.projectList);
        for (int i = 0; i < list.getCount(); i++) {
            // Picks the row by project name, whatever order the list uses.
            if ("Harbour".equals(((Project2<?>) list.getItemAtPosition(i)).getName())) {
                shadowOf(list).performItemClick(i);
            }
        }
        chooser.findViewById(ZonescanResources.IdRes.okBtn).performClick();
        // Lets the import started by the OK button run before the selection is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Harbour", SelectionModel.getInstance().getProjectName());
        return project;
    }

    private Project2<Date> deployHarbourLoggers(DataFactory<Date, Date, Date> data) {
        Project2<Date> project = data.getRecordRepository().create("Harbour", OperatingType.LIFT_AND_SHIFT);
        int areaId = data.getRecordRepository().createEntry(project.getId(), "North").getId();
        for (int serial : SERIALS) {
            int loggerId = data.getConfigAccess().getOrCreate(serial).getId();
            // The same coordinates exportHarbour's import test checks: latitude 52.51 or 52.52,
            // longitude 13.4.
            data.getLoggerAccess().createDeployment(loggerId, areaId, new GeoCoord(52.5 + serial % 10 / 100.0, 13.4), deployed);
        }
        return project;
    }

    /** The app on another device: a new database and settings. */
    private static byte[] emptyDatabase(byte[] content) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Closed before the file is deleted, so the app does not keep the old database open.
        SelectionModel.getDatabaseManager().getDb().close();
        app.deleteDatabase(AppSettings.getDatabaseFileName(app));
        // commit writes synchronously, so startApp cannot see the old selection or settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Restarts on the now missing database file, which gives an empty database.
        startApp();
        return content;
    }

    /** A zip of the given entries: a name ending in "/" is a directory, any other holds the content. */
    private static byte[] zip(byte[] content, String... names) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // A directory entry gets no data; every other entry gets the full content.
                if (!name.endsWith("/")) {
                    out.write(content);
                }
                out.closeEntry();
            }
        }
        // Read after try-with-resources has closed the stream, which writes the zip's central
        // directory.
        return zip.toByteArray();
    }

    /** A file outside the cache, which the activity empties first. */
    private static File file(String name, byte[] content) throws IOException {
        // The files directory, so the activity's clearing of the cache cannot delete the file
        // before reading it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileUtils.writeByteArrayToFile(file, content);
        return file;
    }

    private static List<Logger2<Date, Date>> devices(List<? extends LoggerDeployment2<Date, Date>> deployments) {
        List<Logger2<Date, Date>> loggers = new ArrayList<>();
        for (LoggerDeployment2<Date, Date> deployment : deployments) {
            // Keeps the deployments' order; serials sorts afterwards.
            loggers.add(deployment.getDevice());
        }
        return loggers;
    }

    private static List<Integer> serials(List<? extends Logger2<Date, Date>> loggers) {
        List<Integer> serials = new ArrayList<>();
        for (Logger2<Date, Date> logger : loggers) {
            serials.add(logger.getSerialNo());
        }
        // Sorted so comparisons against a fixed list do not depend on repository order.
        Collections.sort(serials);
        return serials;
    }
}
