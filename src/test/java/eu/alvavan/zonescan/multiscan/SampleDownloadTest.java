package eu.alvavan.zonescan.multiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.project.Project2;

import java.io.File;
import java.util.Date;

/** Options "download_sample": the sample project is read from the sample mailbox and imported once. */
@RunWith(RobolectricTestRunner.class)
public class SampleDownloadTest {

    /**
     * Kept so tearDown can stop the mailbox; it stays null if a test fails before creating it.
     */
    private SampleMailbox mailbox;

    /** Each test starts the app as a new process, on the test's own database. */
    @Before
    public void setUp() throws Exception {
        MSApplicationTest.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (mailbox != null) {
            mailbox.stop();
        }
        // Undoes overrideExecutor, so later tests get the normal AsyncTask executor.
        ShadowPausedAsyncTask.reset();
        // the crash handler that MSApplication installs would end the test JVM on a later error
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void sampleProjectIsImportedOnceAndAMailWithoutFileExtensionIsSkipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File sample = SampleMailbox.exportSample(app);
        // the init mail's attachment has no file extension: the mail is skipped, nothing to import
        mailbox = new SampleMailbox(app).deliver("ZS-Net Init", "Sampletown", sample);
        // the online map's tiles from this machine, as the start command has it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost").commit();
        // Runs each AsyncTask's background work on the calling thread, so the download has
        // finished when the click's looper work is done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MSNavigationActivity activity = Launcher.startSetUp().get();

        downloadSample(activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The first mail's attachment is named "Sampletown" with no extension, so nothing is found
        // to import.
        assertEquals("No files to import", shadowOf(alert).getMessage().toString());
        // The skipped mail created no project.
        assertNull(SelectionModel.getInstance().getProjectRepository().findByName(SampleMailbox.SAMPLE_PROJECT));

        // A second mail, using the export's own file name, is added to the same mailbox.
        mailbox.deliver("ZS-Net Init", sample.getName(), sample);
        downloadSample(activity);
        SelectionModel model = SelectionModel.getInstance();
        assertEquals(SampleMailbox.SAMPLE_PROJECT, model.getProjectName());
        // After the import, the sample project and its area Centre are selected.
        assertEquals("Centre", model.getAreaName());
        // The imported area holds one logger deployment per serial in SampleMailbox.SERIALS.
        assertEquals(SampleMailbox.SERIALS.length, model.getLoggerDeploymentRepository()
                .findDeploymentsByArea(model.getAreaId()).size());
        // The measurement map is read for the project's timestamp at index 1 and must hold one
        // entry per serial.
        Date[] measured = model.getProjectRepository().getTimestamps(model.getProjectId());
        assertEquals(SampleMailbox.SERIALS.length, model.getMeasurementSeriesRepository()
                .findMeasurementMapForProject(model.getProjectId(), measured[1]).size());

        // the sample project is there: no second import, the app asks to delete it first
        downloadSample(activity);
        // The toast is compared against the app's own string resource, so the check holds in any
        // locale the test runs in.
        assertEquals(app.getString(ZonescanResources.StringIds.Delete_sample_project), ShadowToast.getTextOfLatestToast());
        int samples = 0;
        for (Project2<Date> project : model.getProjectRepository().getEntries()) {
            if (SampleMailbox.SAMPLE_PROJECT.equals(project.getName())) {
                samples++;
            }
        }
        assertEquals(1, samples);
        // Refusing a second import leaves the navigation open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sampleMailWithBodyTextBeforeTheAttachmentIsImported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File sample = SampleMailbox.exportSample(app);
        // This deliver overload puts body text before the attachment, and the import must still
        // find the file.
        mailbox = new SampleMailbox(app).deliver("ZS-Net Init", "The sample project is attached.", sample.getName(), sample);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost").commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MSNavigationActivity activity = Launcher.startSetUp().get();

        downloadSample(activity);
        assertEquals(SampleMailbox.SAMPLE_PROJECT, SelectionModel.getInstance().getProjectName());
    }

    /**
     * Idling the main looper runs whatever the click posted there, such as the alert or the toast,
     * before the caller checks them.
     */
    private static void downloadSample(MSNavigationActivity activity) {
        shadowOf(activity).clickMenuItem(ZonescanResources.IdRes.download_sample);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
