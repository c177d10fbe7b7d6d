/*
 * Test helper that drives the app's launch. throughSplash starts the activity an intent names and
 * grants any permissions the splash asked for. It then pumps the main looper until the splash
 * finishes and returns the intent the splash started next, without starting it. start builds an
 * activity through its full lifecycle up to visible, and startSetUp stores the Commlink-found flag
 * and then combines the two, so the splash leads to the navigation.
 */
package eu.alvavan.zonescan.multiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import eu.alvavan.common.android.ui.setup2.SetupController;

/**
 * Starts the app as a launcher does: the launcher intent's activity, the splash, which asks for the
 * permissions (granted as a user grants them) and then opens its screen.
 */
public final class Launcher {

    /**
     * Holds only static helpers; no instances are made.
     */
    private Launcher() {
    }

    /** The activity that the intent names, started as the system starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked: T must match the class the intent names, or a ClassCastException
        // comes where the caller uses the activity.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The launcher intent through the splash: the intent of the screen that the splash opens. */
    public static Intent throughSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return throughSplash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The intent's splash, shown until it opens its screen: the intent of that screen. */
    public static Intent throughSplash(Intent intent) throws Exception {
        ActivityController<Activity> splash = start(intent);
        assertEquals(MSSplashActivity.class, splash.get().getClass());
        ShadowActivity shown = shadowOf(splash.get());
        ShadowActivity.PermissionsRequest asked = shown.getLastRequestedPermission();
        // This is null when the splash asked for no permissions, and then no grant or pause is
        // needed.
        if (asked != null) {
            // the user allows them; the permission dialog pauses and resumes the splash
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            splash.pause().resume();
        }
        // Polls for up to 10 seconds. The sleep gives work off the main thread time to run, and
        // idling the main looper runs what it posted, such as the splash finishing.
        long end = System.currentTimeMillis() + 10000;
        while (!splash.get().isFinishing()) {
            assertTrue("the splash stays", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric records the started intent without launching its activity, so the caller
        // decides whether to start it.
        Intent next = shown.getNextStartedActivity();
        splash.pause().stop().destroy();
        return next;
    }

    /**
     * The app from the launcher on a device whose setup has found its Commlink (the flag that the
     * setup stores): the splash opens the navigation.
     */
    public static ActivityController<MSNavigationActivity> startSetUp() throws Exception {
        // The flag is stored before the splash starts, so the splash finds it when it picks its
        // next screen.
        new SetupController(RuntimeEnvironment.getApplication(), null).setLinkFound(true);
        Intent next = throughSplash();
        assertEquals(MSNavigationActivity.class.getName(), next.getComponent().getClassName());
        return start(next);
    }
}
