package eu.alvavan.zonescan.multiscan;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.setup2.SetupController;
import eu.alvavan.stubs.commlink.CommlinkStandIn;
import eu.alvavan.stubs.commlink.ShadowCommlinkDevice;
import eu.alvavan.stubs.mapserver.MapServerStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README, "Start"): Robolectric, the app's host here, creates MSApplication
 * from the manifest; the launcher activity, the splash, starts as a launcher starts it, and what
 * the screen that it opens shows is printed. Its name keeps it out of a plain {@code mvn test}; run it with
 * {@code mvn -B test -Dtest=MultiScanStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCommlinkDevice.class)
public class MultiScanStart {

    @Test
    public void start() throws Exception {
        // The application Robolectric created from the manifest, used by every step below.
        Application app = RuntimeEnvironment.getApplication();
        // The sample that the mail server holds: the project Sampletown as the app's exporter
        // writes it on another device (this app then starts on a new database and settings).
        File sample = SampleMailbox.exportSample(app);

        // Hosts that the code names are set to this machine: the online map's tile server (none
        // runs here, so the online map shows without tiles) and the offline map server, whose
        // stand-in lists one map.
        MapServerStandIn mapServer = new MapServerStandIn()
                .addMap("Berlin", 52.34, 13.09, 52.68, 13.76, "Europe", "Germany");
        // commit writes synchronously, so both values are in place before the app first reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost")
                .putString("map.index.url", mapServer.getIndexUrl()).commit();
        // The stand-ins from stubs/ that the app's jobs reach from here, set up before the first
        // activity starts: the paired Commlink with two loggers (its serial and its found link
        // stored as the setup screens store them, so the splash opens the navigation) and the
        // sample mail server (options "download_sample") holding one "ZS-Net Init" mail with the
        // sample .zbz.
        LoggerUtils.saveLinkPattern(app, "1234567");
        new SetupController(app, null).setLinkFound(true);
        CommlinkStandIn commlink = new CommlinkStandIn(236, 4.0);
        commlink.addLogger(1001, 2.8, 11.0, 5, 3, 1);
        commlink.addLogger(1002, 2.9, 12.5, 5, 3, 2);
        ShadowCommlinkDevice.pair(app, commlink, "00:11:22:33:44:55", "CL1234567");
        // Using sample.getName() keeps the export's file extension; a name without one makes the
        // app skip the mail.
        new SampleMailbox(app).deliver("ZS-Net Init", sample.getName(), sample);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent next = Launcher.throughSplash(launch);
        // The explicit type argument must match the class the splash's intent names, since start
        // casts to it unchecked.
        MSNavigationActivity activity = Launcher.<MSNavigationActivity>start(next).get();

        SelectionModel model = SelectionModel.getInstance();
        // For a class in the app's package, getShortClassName starts with a dot, which
        // substring(1) drops; for example ".MSSplashActivity" becomes "MSSplashActivity".
        print("Splash", launch.getComponent().getShortClassName().substring(1) + " (launcher), then "
                + next.getComponent().getShortClassName().substring(1));
        // The application's label as the package manager reports it, in quotes.
        print("Application", app.getClass().getSimpleName() + " \""
                + app.getPackageManager().getApplicationLabel(app.getApplicationInfo()) + "\"");
        print("Activity", activity.getClass().getSimpleName());
        print("Project", model.getProjectName() + ", area " + model.getAreaName());
        print("Toolbar", texts(activity.findViewById(UiResources.UiIds.toolbar)));

        Menu drawer = ((NavigationView) activity.findViewById(UiResources.UiIds.navigationView)).getMenu();
        List<String> items = new ArrayList<>();
        // Menu.size counts top-level items only, so items inside submenus are not listed.
        for (int i = 0; i < drawer.size(); i++) {
            items.add(drawer.getItem(i).getTitle().toString());
        }
        print("Drawer", String.join(" | ", items));

        List<String> shown = new ArrayList<>();
        // Only fragments in the content frame make up the screen; others held by the manager are
        // left out.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == UiResources.UiIds.flContent) {
                shown.add(fragment.getClass().getSimpleName());
            }
        }
        print("Screen", String.join(", ", shown));

        // The latest dialog may already be dismissed, so it is printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("Dialog", texts(dialog.getWindow().getDecorView()));
        }
    }

    /**
     * The label is left-aligned and padded to 12 characters, plus the format's own space, so
     * "Project:" (8 characters) is followed by five spaces before the value.
     */
    private static void print(String what, String value) {
        System.out.println(String.format("%-12s %s", what + ":", value));
    }

    /** The texts of the visible text views (buttons too) under the view, in layout order. */
    private static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped along with its whole subtree, even if its children are
        // visible.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView and are collected here; a TextView is treated as a leaf, so the
        // depth-first walk yields layout order.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            // Empty and whitespace-only texts are left out.
            if (!text.isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
