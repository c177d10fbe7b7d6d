package eu.alvavan.common.android.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ViewGroup;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.exception.ExceptionHandlerActivity;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.zonescan.multiscan.MSApplication;

import java.io.InputStream;
import java.util.Scanner;

/** Problem report with the app's log file, database backup and import, About with licences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportTest {

    private static final String AUTHORITY = "eu.alvavan.zonescan.multiscan.email.provider";

    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // logback configures itself once per class loader, and each test has its own files folder
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        logging.reset();
        new ContextInitializer(logging).autoConfig();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void problemReportAttachesTheLogFileWithTheAppsLogLines() throws Exception {
        AppUtils.logDeviceInfo(activity);

        AppUtils.sendProblemReport(activity, AUTHORITY);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(log.toString(), log.toString().endsWith(".log"));
        try (InputStream in = activity.getContentResolver().openInputStream(log)) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(text, text.contains("======== Started MultiScan 1.0(1)"));
        }
    }

    @Test
    public void savedDatabaseIsRestoredByTheImport() {
        String name = "MultiScan.db";
        SQLiteDatabase db = activity.openOrCreateDatabase(name, 0, null);
        db.execSQL("CREATE TABLE project (name TEXT)");
        ContentValues project = new ContentValues();
        project.put("name", "North");
        db.insert("project", null, project);
        db.close();
        assertTrue(AppUtils.backupDatabase(activity, name, "7"));

        db = activity.openOrCreateDatabase(name, 0, null);
        db.delete("project", null, null);
        db.close();
        AppUtils.restoreDatabase(activity, name, "7");

        db = activity.openOrCreateDatabase(name, 0, null);
        try (Cursor projects = db.query("project", new String[] {"name"}, null, null, null, null, null)) {
            assertTrue(projects.moveToFirst());
            assertEquals("North", projects.getString(0));
        }
        db.close();
    }

    @Test
    public void aboutShowsTheVersionAndTheLicencesOfTheLibraries() {
        AboutDialog about = new AboutDialog(activity);
        about.show();
        assertEquals("MultiScan  1.0",
                ((TextView) about.findViewById(UiIds.about_headline)).getText().toString());

        about.findViewById(UiIds.about_third_party).performClick();

        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = (WebView) shadowOf(licences).getView();
        String html = shadowOf(page).getLastLoadData().data;
        assertTrue(html, html.contains("org.mapsforge:mapsforge-map-android:0.13.0"));
        assertTrue(html, html.contains("com.github.tony19:logback-android:2.0.0"));
    }

    @Test
    @Config(application = MSApplication.class)
    public void uncaughtExceptionOpensTheCrashScreenWhoseReportSendsTheLog() throws Exception {
        // the app's handler ends the process after starting the crash screen: the exit is caught here
        SecurityManager before = System.getSecurityManager();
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
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("broken on the main thread"));
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 1", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ExceptionHandlerActivity screen =
                Robolectric.buildActivity(ExceptionHandlerActivity.class, crash).setup().get();

        ((ViewGroup) screen.findViewById(UiIds.tv_problem).getParent()).getChildAt(1).performClick();

        Uri log = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = screen.getContentResolver().openInputStream(log)) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(text, text.contains("IllegalStateException: broken on the main thread"));
        }
    }
}
