/*
 * Shows a splash image chosen by the subclass and, once the required permissions are held, calls
 * onSplashFinished half a second later on the UI thread. Navigation is scheduled from onResume, so
 * it runs each time the screen resumes with permissions granted. A permission result only logs,
 * leaving navigation to the next resume.
 */
package eu.alvavan.common.android.ui.setup;

import android.os.Bundle;
import android.widget.ImageView;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.activities.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SplashActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UiResources.LayoutIds.activity_splashscreen);

        ImageView ivSplash = findViewById(UiResources.UiIds.ivSplash);
        ivSplash.setImageResource(getImageResource());

    }

    public abstract int getImageResource();

    @Override
    protected void onResume() {
        super.onResume();

        if (hasRequiredPermissions()) {
            scheduleNavigation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logger.info("onRequestPermissionsResult " + hasRequiredPermissions());
    }

    private void scheduleNavigation() {
        // Timer runs on a background thread, so navigate is posted back to the UI thread before
        // onSplashFinished touches any views.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            private void navigate() {
                onSplashFinished();
            }

            @Override
            public void run() {
                runOnUiThread(() -> navigate());
            }
        }, 500);
    }

    public abstract void onSplashFinished();
}
