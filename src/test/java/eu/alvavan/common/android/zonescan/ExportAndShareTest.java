/*
 * Exercises the options menu's export jobs end to end on a project that setUp brings in by
 * importing a .zbz. harbourZbz fills the database with two loggers measured on two days, exports
 * one .zbn per day into an in-memory zip and empties the database again; importFile then feeds
 * that zip through ImportDataActivity, so the navigation screen starts on imported data. Each test
 * clicks an options item, works its dialog through pickDate and button clicks, and reads the
 * started intent's content URI back through the content resolver. The sharing test goes one step
 * further, wiping the database and importing its own output to check that the leak values survive
 * the round trip.
 */
package eu.alvavan.common.android.zonescan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.share.ShareMeasurementsDialog;
import eu.alvavan.common.android.zonescan.activities.ImportDataActivity;
import eu.alvavan.common.chunk.importer.ProjectExporter;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The options menu's export jobs (share measurements, share logger sets, CSV report, screenshot),
 * from the navigation screen's options items, on a project of two loggers over two days that was
 * imported from a .zbz through ImportDataActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportAndShareTest {

    /**
     * Content-provider authority that every shared file's URI is expected to start with.
     */
    private static final String AUTHORITY = "eu.alvavan.zonescan.multiscan.email.provider";
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Leak values, latitudes and device sets all derive from the last digits of these serials, 1
     * and 2.
     */
    private static final int[] SERIALS = {1400101, 1400102};

    /**
     * Start of the day ten days back, used as both loggers' deployment time and as the CSV's
     * deployed column.
     */
    private final Date deployed = DateUtils.startOfDay(new Date(System.currentTimeMillis() - 10 * DAY));
    /**
     * day1 is five days after deployment at 02:00, and day2 is the same time one day later, so ymd
     * of each gives two consecutive dates.
     */
    private final Date day1 = new Date(deployed.getTime() + 5 * DAY + 2 * 3600 * 1000L);
    private final Date day2 = new Date(day1.getTime() + DAY);

    private MSNavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        FreshSelectionModel.start();
        RuntimeEnvironment.getApplication().onCreate();
        // Runs AsyncTask bodies inline, so exports and imports finish while the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The import runs before the navigation screen is started.
        importFile("harbour.zbz", harbourZbz());
        Application app = RuntimeEnvironment.getApplication();
        // the online map's tiles from this machine, as the start command has it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("online.map.tile.host", "localhost").commit();
        activity = Launcher.startSetUp().get();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        FreshSelectionModel.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void sharedMeasurementsOfTheChosenDaysImportBack() throws Exception {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        // Registers a single app for ACTION_SEND of application/zip, so the app list shown after
        // sharing has one item and clickOnItem(0) picks it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("application/zip"), mailApp);
        Dialog dialog = showShareMeasurementsDialog();
        // the dialog offers the last measured day; the user moves "from" to the day before
        pickDate(dialog, UiResources.UiIds.editFromButton, day1);

        dialog.findViewById(UiResources.UiIds.share_button).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("org.example.mail.Compose", send.getComponent().getClassName());
        Uri zbz = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The name of a two-day share: project, area, then the first and last date.
        String name = "MultiScan_Harbour_North_" + ymd(day1) + "_" + ymd(day2);
        assertEquals("content://" + AUTHORITY + "/" + name + ".zbz", zbz.toString());
        byte[] content;
        try (InputStream in = activity.getContentResolver().openInputStream(zbz)) {
            content = IOUtils.toByteArray(in);
        }
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // File.getName drops any folder part of an entry's path, so only base names are
                // compared.
                entries.add(new File(e.getName()).getName());
            }
        }
        // Both lists are sorted, so the zip's entry order does not matter.
        entries.sort(null);
        assertEquals(sorted("MultiScan_Harbour_North_" + ymd(day1) + ".zbn",
                "MultiScan_Harbour_North_" + ymd(day2) + ".zbn",
                name + "_EVENTS.kml", name + "_FILTER_BANDS.json"), entries);

        // Wiping the database and importing the shared file checks the round trip: the leak values
        // read back must be the ones harbourZbz stored, for example 1 and 11 for 1400101.
        emptyDatabase();
        importFile("shared.zbz", content);
        assertEquals(leakValuesBySerialAndDay(), expectedLeakValues());
    }

    @Test
    public void aShareToBluetoothWhileItIsOffGoesOutOnceTheUserLetsItOn() throws Exception {
        ResolveInfo bluetooth = new ResolveInfo();
        bluetooth.activityInfo = new ActivityInfo();
        bluetooth.activityInfo.packageName = "com.android.bluetooth";
        bluetooth.activityInfo.name = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("application/zip"), bluetooth);
        // With the adapter off, choosing the Bluetooth app first asks the user to make the device
        // discoverable.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // No date is picked, so the share covers only the offered last day, day2, as the file name
        // checked below shows.
        showShareMeasurementsDialog().findViewById(UiResources.UiIds.share_button).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        shadowOf(activity).clearNextStartedActivities();
        // Earlier started intents have been cleared so the next one read is the send; a result
        // code of 300 answers the discoverable request as though the user agreed to 300 seconds.
        shadowOf(activity).receiveResult(request, 300, null);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(bluetooth.activityInfo.name, send.getComponent().getClassName());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sent to Bluetooth, the .zbz goes out wrapped as a .zbz.zip.
        assertEquals("content://" + AUTHORITY + "/MultiScan_Harbour_North_" + ymd(day2) + ".zbz.zip", zip.toString());
        assertTrue(read(zip).length() > 0);
    }

    @Test
    public void untilBeforeFromIsRefused() throws Exception {
        Dialog dialog = showShareMeasurementsDialog();

        // With from still on day2, picking day1 as until makes the range run backwards; the dialog
        // answers with a toast and disables sharing.
        pickDate(dialog, UiResources.UiIds.editUntilButton, day1);

        assertEquals(activity.getString(UiResources.StringIds.Invalid_until_date), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.findViewById(UiResources.UiIds.share_button).isEnabled());
    }

    @Test
    public void sharedLoggerSetsAreWrittenToTheDstFile() throws Exception {
        ConfigAccess<Date, Date> sets = SelectionModel.getInstance().getLoggerRepository();
        for (int serial : SERIALS) {
            // 1400101 goes into Street and 1400102 into Park; each set is got or created before
            // the logger is added to it.
            String set = serial == SERIALS[0] ? "Street" : "Park";
            sets.getOrCreateDeviceSetByName(set);
            sets.addLoggerToDeviceSet(set, sets.getOrCreate(serial).getId());
        }
        shadowOf(activity).clickMenuItem(ZonescanResources.IdRes.share_devicesets);
        idle();

        ShadowDialog.getLatestDialog().findViewById(UiResources.UiIds.bShareDS).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", mail.getType());
        Uri dst = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + AUTHORITY + "/devicesets.dst", dst.toString());
        TreeMap<String, String> loggersBySet = new TreeMap<>();
        // The .dst file is JSON with a devicesets array of name and loggers; collecting it into a
        // TreeMap orders by set name, so Park comes before Street whatever the file's order.
        JSONArray written = new JSONObject(read(dst)).getJSONArray("devicesets");
        for (int i = 0; i < written.length(); i++) {
            loggersBySet.put(written.getJSONObject(i).getString("name"), written.getJSONObject(i).getJSONArray("loggers").toString());
        }
        assertEquals("{Park=[1400102], Street=[1400101]}", loggersBySet.toString());
    }

    @Test
    public void csvReportHasARowPerLoggerWithItsCoordinatesAndDays() throws Exception {
        SelectionModel model = SelectionModel.getInstance();
        // the leak scores a calculation stores: the imported leak values
        for (LoggerDeployment2<Date, Date> deployment : model.getLoggerDeploymentRepository().findDeploymentsByArea(model.getAreaId())) {
            for (Date day : new Date[]{day1, day2}) {
                // Each measurement's leak score is set to its leak value and written straight
                // through the DAO, giving 1 and 11 for 1400101 and 2 and 12 for 1400102.
                Measurement m = (Measurement) model.getMeasurementSeriesRepository()
                        .findMeasurementForDeploymentAndDate(deployment.getId(), DateUtils.startOfDay(day));
                m.setLeakScore((double) m.getLeakValue());
                SelectionModel.getDatabaseManager().getDb().getMeasurementDao().update(m);
            }
        }
        shadowOf(activity).clickMenuItem(ZonescanResources.IdRes.emailMeasurementsCSV);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        pickDate(dialog, ZonescanResources.IdRes.ivFrom, day1);
        // Ticks the leak-score column, which is why the file name below begins with Leakscores.
        dialog.findViewById(ZonescanResources.IdRes.cbLeakScore).performClick();

        dialog.findViewById(ZonescanResources.IdRes.btShare).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> reports = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, reports.size());
        assertEquals("Leakscores_Harbour_North_" + ymd(day1) + "_" + ymd(day2) + ".csv", reports.get(0).getLastPathSegment());
        String[] lines = read(reports.get(0)).split("\n");
        // The header has the fixed columns, then one column per day, each followed by a comma, so
        // the line ends with a comma.
        assertEquals("Logger No.,Latitude,Longitude,Deployed Time,Collected Time," + ymd(day1) + "," + ymd(day2) + ",", lines[0]);
        // The deployed time is formatted with milliseconds in the default time zone.
        String deployTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(deployed);
        // Only the rows after the header are sorted, so logger order in the file does not matter
        // and the header stays at index 0.
        Arrays.sort(lines, 1, lines.length);
        // Latitude is 52.5 + serial % 10 / 100, giving 52.51 for 1400101 and 52.52 for 1400102;
        // the collected time is empty and the day columns hold the scores set above.
        assertArrayEquals(new String[]{lines[0],
                "1400101,52.51,13.4," + deployTime + ",,1,11,",
                "1400102,52.52,13.4," + deployTime + ",,2,12,"}, lines);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsMailedAsJpeg() throws Exception {
        shadowOf(activity).clickMenuItem(ZonescanResources.IdRes.emailScreenshot);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/jpeg", mail.getType());
        // The file name starts with the area's name, North.
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://" + AUTHORITY + "/North"));
        byte[] jpeg;
        try (InputStream in = activity.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
            jpeg = IOUtils.toByteArray(in);
        }
        // A JPEG file starts with FF D8, the start-of-image marker, followed by FF, which begins
        // the next marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, Arrays.copyOf(jpeg, 3));
    }

    /** The options item: the share preparation, then the dialog. */
    private Dialog showShareMeasurementsDialog() {
        shadowOf(activity).clickMenuItem(ZonescanResources.IdRes.share_measurements);
        idle();
        // The fragment is tagged with the dialog class's name; its Dialog is returned so views can
        // be found inside it.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(ShareMeasurementsDialog.class.getName())).getDialog();
    }

    /**
     * Clicks the date button, takes the DatePickerDialog that opened, sets year, month and day
     * from date, and confirms. Calendar months count from 0, as updateDate expects, so no offset
     * is needed. The final idle lets the owning dialog act on the new date.
     */
    private static void pickDate(Dialog dialog, int button, Date date) {
        dialog.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads all the content behind uri as UTF-8 text and closes the stream.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    /** Project Harbour, area North: two loggers measured on two days, exported as one .zbn a day in a .zbz. */
    private byte[] harbourZbz() throws Exception {
        // Rows are written to the app's own database, exported and then removed by emptyDatabase,
        // so only the later import brings the project back.
        DataFactory<Date, Date, Date> data = SelectionModel.getInstance().getDataRepository();
        StreamAccess<Date, Date, Date> streams = data.getStreamAccess();
        Project2<Date> project = data.getRecordRepository().create("Harbour", OperatingType.LIFT_AND_SHIFT);
        int areaId = data.getRecordRepository().createEntry(project.getId(), "North").getId();
        for (int serial : SERIALS) {
            int loggerId = data.getConfigAccess().getOrCreate(serial).getId();
            LoggerDeployment2<Date, ?> deployment = data.getLoggerAccess().createDeployment(loggerId, areaId,
                    new GeoCoord(52.5 + serial % 10 / 100.0, 13.4), deployed);
            for (Date day : new Date[]{day1, day2}) {
                Measurement m = (Measurement) streams.createMeasurement(project);
                m.setDeployment(deployment);
                m.setMeasStartTime(day);
                m.setMeasStopTime(new Date(day.getTime() + 60000L));
                m.setReadTime(day);
                m.setSamplingTime(1);
                m.setLeakValue(leakValue(serial, day));
                streams.saveMeasurement(m, new byte[]{10, 0, 40, 0, 20, 0});
                SoundSignal signal = (SoundSignal) streams.createSoundSignal();
                signal.setMeasurement(m);
                signal.setMeasStartTime(day);
                signal.setSoundSignalType(SoundCodec.PCM_16BIT);
                signal.setSamplingRate(4096);
                SignalMeasBlock block = (SignalMeasBlock) streams.createSignalMeasBlock(signal);
                block.setMeasStartTime(day);
                block.setData(new byte[]{1, 0, -2, -1, 3, 0});
                streams.saveSoundSignal(signal, Arrays.<SignalBlock<Date>>asList(block));
            }
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Date day : new Date[]{day1, day2}) {
                // A new exporter for each day, limited to the project and the start of that day,
                // writes that day's .zbn into memory.
                ProjectExporter<Date, Date, Date> exporter = new ProjectExporter<>(data);
                exporter.setProjectId(project.getId());
                exporter.setDate(DateUtils.startOfDay(day));
                ByteArrayOutputStream zbn = new ByteArrayOutputStream();
                exporter.export(zbn);
                // Each zip entry is named harbour_ followed by ymd of its day and .zbn.
                out.putNextEntry(new ZipEntry("harbour_" + ymd(day) + ".zbn"));
                out.write(zbn.toByteArray());
                out.closeEntry();
            }
        }
        // The database is emptied only after the zip stream has been closed and its bytes are
        // complete.
        emptyDatabase();
        return zip.toByteArray();
    }

    /**
     * serial % 10, plus 10 on day2: 1400101 gives 1 on day1 and 11 on day2, and 1400102 gives 2
     * and 12.
     */
    private int leakValue(int serial, Date day) {
        return serial % 10 + (day.equals(day2) ? 10 : 0);
    }

    /**
     * Builds the expected text in the same form leakValuesBySerialAndDay produces: project/area,
     * then a TreeMap from "serial date" to leak value.
     */
    private String expectedLeakValues() {
        TreeMap<String, Integer> expected = new TreeMap<>();
        for (int serial : SERIALS) {
            for (Date day : new Date[]{day1, day2}) {
                expected.put(serial + " " + ymd(day), leakValue(serial, day));
            }
        }
        return "Harbour/North " + expected;
    }

    /**
     * For the selected project and area, reads each deployment's measurement on day1 and day2; a
     * day with no measurement is skipped, so a lost measurement shows up as a missing key.
     */
    private String leakValuesBySerialAndDay() {
        SelectionModel model = SelectionModel.getInstance();
        StreamAccess<Date, Date, Date> streams = model.getMeasurementSeriesRepository();
        TreeMap<String, Integer> found = new TreeMap<>();
        for (LoggerDeployment2<Date, Date> deployment : model.getLoggerDeploymentRepository().findDeploymentsByArea(model.getAreaId())) {
            for (Date day : new Date[]{day1, day2}) {
                Measurement m = (Measurement) streams.findMeasurementForDeploymentAndDate(deployment.getId(), DateUtils.startOfDay(day));
                if (m != null) {
                    found.put(deployment.getDevice().getSerialNo() + " " + ymd(m.getMeasStartTime()), m.getLeakValue());
                }
            }
        }
        return model.getProjectName() + "/" + model.getAreaName() + " " + found;
    }

    private static List<String> sorted(String... names) {
        // Sorts the given names in place and returns them as a list, to compare with the sorted
        // zip entry names.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static String ymd(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Writes the bytes to a file in the app's files folder and opens ImportDataActivity with a
     * VIEW intent on its file URI; idling the looper lets the import finish before returning.
     */
    private static void importFile(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileUtils.writeByteArrayToFile(file, content);
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        idle();
    }

    /** The app on another device: a new database and settings. */
    private static void emptyDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The database is closed before its file is deleted; then the settings are cleared and a
        // new selection model and application start are run.
        SelectionModel.getDatabaseManager().getDb().close();
        app.deleteDatabase(AppSettings.getDatabaseFileName(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        FreshSelectionModel.start();
        app.onCreate();
    }

    /**
     * Runs everything posted to the main looper, including results that the inline AsyncTask
     * executor posts back.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
