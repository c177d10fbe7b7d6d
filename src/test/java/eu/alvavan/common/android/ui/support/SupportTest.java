/*
 * Starts the app through MSApplicationTest and Launcher and opens the support dialog's buttons
 * from the drawer's Help item. It checks that the problem report attaches today's log, that a
 * saved database is brought back by the import, and that About shows the version and library
 * licences. It also checks that an uncaught exception opens the crash screen, whose report
 * attaches the log. tearDown clears the ORMLite caches and removes the app's default uncaught
 * exception handler.
 */
package eu.alvavan.common.android.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.exception.ExceptionHandlerActivity;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSApplicationTest;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * The drawer's Help from the app's start: the problem report with the app's log file, database
 * backup and import, About with licences; and the crash screen's report.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private Application app;
    private MSNavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MSApplication starts on a database of its own, selecting its default project and area
        MSApplicationTest.start(app);
        // The map tile host preference is set before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("online.map.tile.host", "localhost").commit();
        activity = Launcher.startSetUp().get();
    }

    @After
    public void tearDown() {
        FreshSelectionModel.stop();
        // the crash handler that MSApplication installs would end the test JVM on a later error
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Help from the drawer, then the button of the support dialog. */
    private void help(int button) {
        NavigationView drawer = activity.findViewById(UiIds.navigationView);
        // Calls the activity's drawer handler directly with the Help item, instead of tapping the
        // drawer.
        activity.onDrawerItemSelected(drawer.getMenu().findItem(ZonescanResources.IdRes.help));
        ShadowLooper.idleMainLooper();
        // The support dialog is the latest dialog shown once the looper has idled.
        Dialog support = ShadowDialog.getLatestDialog();
        support.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String read(Uri attachment) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(attachment)) {
            // The \A delimiter makes the whole stream one token; next() throws on an empty stream.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void theStartLogsIntoTodaysFileWhichTheProblemReportAttaches() throws Exception {
        // The log name uses the date in US-locale yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        File log = new File(app.getFilesDir(), "multiscan-" + today + ".log");
        String logged = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
        assertTrue(logged, logged.contains("======== Started MultiScan 1.0(1)"));
        assertTrue(logged, logged.contains("Client Model initialized."));

        help(UiIds.bSendProblemReport);

        // The mail intent is the next activity started after the report button.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment's URI ends with the log file's name, and its content holds a line written
        // during startup.
        assertTrue(attached.toString(), attached.toString().endsWith(log.getName()));
        assertTrue(read(attached).contains("Client Model initialized."));
    }

    @Test
    public void savedDatabaseIsRestoredByTheImport() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The backup is taken before "North" is created, so the restored database must not have
        // that project.
        help(UiIds.bSaveDb);
        SelectionModel.getInstance().getProjectRepository().create("North", OperatingType.LIFT_AND_SHIFT);

        help(UiIds.bImportDb);

        // the next start opens the restored database: the project made after the backup is gone
        MSApplicationTest.start(app);
        assertNull(SelectionModel.getInstance().getProjectRepository().findByName("North"));
        assertEquals(List.of("Default"), MSApplicationTest.areaNames("Default"));
    }

    @Test
    public void aboutShowsTheVersionAndTheLicencesOfTheLibraries() {
        help(UiIds.bAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        // The headline holds two spaces between the name and the version.
        assertEquals("MultiScan  1.0", ((TextView) about.findViewById(UiIds.about_headline)).getText().toString());

        about.findViewById(UiIds.about_third_party).performClick();

        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = (WebView) shadowOf(licences).getView();
        // The licence text is the HTML last loaded into the dialog's WebView.
        String html = shadowOf(page).getLastLoadData().data;
        assertTrue(html, html.contains("org.mapsforge:mapsforge-map-android:0.13.0"));
        assertTrue(html, html.contains("com.github.tony19:logback-android:2.0.0"));
    }

    @Test
    public void uncaughtExceptionOpensTheCrashScreenWhoseReportSendsTheLog() throws Exception {
        // the app's handler ends the process after starting the crash screen: the exit is caught here
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission check but turns System.exit into an exception, so
        // the test keeps running after the handler asks the process to end.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the handler that the app installed as the default, on the current thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("broken on the main thread"));
            // Reached only if the handler returns without calling exit.
            fail("the process goes on");
        } catch (SecurityException exit) {
            // The handler exits with status 1.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            // The previous security manager is restored whether or not exit was reached.
            System.setSecurityManager(before);
        }
        // The crash screen's intent was started from the application, not from an activity.
        Intent crash = shadowOf(app).getNextStartedActivity();
        ExceptionHandlerActivity screen =
                Robolectric.buildActivity(ExceptionHandlerActivity.class, crash).setup().get();

        ((ViewGroup) screen.findViewById(UiIds.tv_problem).getParent()).getChildAt(1).performClick();

        // The report's attachment holds both the startup log line and the exception text.
        Uri log = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        String text = read(log);
        assertTrue(text, text.contains("Client Model initialized."));
        assertTrue(text, text.contains("IllegalStateException: broken on the main thread"));
    }
}
