/*
 * Base activity for a correlation measurement screen, holding a countdown controller and a
 * MeasurementState for subclasses. onMeasurementStart and onMeasurementComplete arm and start the
 * countdown with a 1-second interval. The controller reports time text, which is shown on the UI
 * thread, and its finish calls the searchCommlink hook. The activity listens to the controller
 * only from onPostResume to onPause. Dialog results keyed by message id drive Bluetooth enabling,
 * abort and app restart. The state and the onlyProgram flag survive recreation through the
 * saved-instance bundle.
 */
package eu.alvavan.common.android.ui.correlation;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import eu.alvavan.common.android.io.commlink.SyncHandler;
import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.ui.timer.CountdownTimerController;
import eu.alvavan.common.android.ui.timer.TimerListener;

import java.util.Timer;
import java.util.TimerTask;

public class CorrelationMeasurementActivity extends BaseActivity implements TimerListener {

    protected int startInMinutes;
    private CountdownTimerController controller;
    protected boolean deploymentPending = false;
    protected boolean onlyProgram = false;
    protected boolean measuring = false;
    /**
     * Interval handed to every arm call alongside the total seconds.
     */
    private int intervalSeconds = 1;

    /**
     * Values are saved by name and restored with valueOf, so renaming a constant breaks restoring
     * older saved state.
     */
    public enum MeasurementState {
        START_MEASUREMENT, DEPLOYING, DEPLOYMENT_FINISHED, WAIT_FOR_REC_START, WAIT_FOR_REC_END;
    }

    protected MeasurementState state = MeasurementState.START_MEASUREMENT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_measurement);
        setupToolbar();

        controller = new CountdownTimerController();

        if(savedInstanceState != null) {
            // Reads the key written in onSaveInstanceState. A bundle without it gives valueOf a
            // null name and fails.
            state = MeasurementState.valueOf(savedInstanceState.getString("corrState"));
            // onlyProgram is stored as a string; Boolean.valueOf yields false for null or any text
            // other than "true".
            onlyProgram = Boolean.valueOf(savedInstanceState.getString("onlyProgram")).booleanValue();
        }

        Intent intent = getIntent();
        if(intent != null) {
            // The intent extra is read after the saved value, so it always overrides it,
            // defaulting to false.
            onlyProgram = intent.getBooleanExtra("onlyProgram", false);
        }
    }

    /**
     * Returns false and shows the enable_bluetooth prompt when the adapter is off. The user's
     * answer arrives later in onFinished or onSkipped.
     */
    protected boolean checkBluetoothEnabled() {
        boolean result = true;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            result = false;
            showProgressMessage("enable_bluetooth");
        }

        return result;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(UiIds.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        logger.info("corrState {}", state);

        // searchCommlink is retried on resume only when a deployment is pending and no countdown
        // is running.
        if (!controller.isRunning()) {
            if (deploymentPending) {
                searchCommlink();
            }
        }
        // Added on every resume and removed in onPause, so ticks are not delivered while paused.
        controller.addListener(this);
    }

    public void restartApp () {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        // NEW_TASK with CLEAR_TASK drops the existing back stack, so the launch activity starts in
        // a fresh task before this one finishes.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        this.finish();
    }

    protected void onMeasurementComplete(int totalSeconds) {
        String msg = "Measurement completes in " + totalSeconds + " sec";
        logger.info(msg);

        // Re-arms the shared controller, replacing any countdown it held, and starts it at once.
        controller.arm(totalSeconds, intervalSeconds);
        controller.start();

    }

    protected void onMeasurementStart(int totalSeconds) {
        String msg = "Measurement starts in " + totalSeconds + " sec";
        logger.info(msg);

        controller.arm(totalSeconds, intervalSeconds);
        controller.start();

    }

    protected void searchCommlink() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.removeListener(this);
    }

    private void showStatus(String text) {
        showMessage(text);
    }

    protected void showMessage(String text) {
    }

    @Override
    public void onTimeText(final String timeText) {
        // Posted with runOnUiThread so showStatus runs on the UI thread whichever thread delivers
        // the text.
        runOnUiThread(() -> showStatus(timeText));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        //NOTE: no implementation needed
    }

    @Override
    public void onFinish() {
        // When the countdown ends, the searchCommlink hook runs, which subclasses override.
        searchCommlink();
    }

    @Override
    public void onBackPressed() {
        // While measuring, back opens the abort_measurement prompt instead of leaving. Confirming
        // it ends in abortToHome.
        if (measuring) {
            showProgressMessage("abort_measurement");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFinished(String messageId) {
        super.onFinished(messageId);
        // These ids match the strings passed to showProgressMessage, so both places must change
        // together.
        switch (messageId) {
            case "timer_expired":
            case "abort_measurement":
                abortToHome();
                break;
            case "enable_bluetooth":
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // enable only starts switching the adapter on, so a Timer waits 3000 ms and then
                // calls onBluetoothReady on the UI thread.
                mBluetoothAdapter.enable();
                Timer myTimer = new Timer();
                // give the adapter time to switch on before continuing
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        CorrelationMeasurementActivity.this.runOnUiThread(() -> notifyReady());
                    }

                    private void notifyReady() {
                        onBluetoothReady();
                    }
                }, 3000L);
                break;
            default:
                break;
        }
    }

    public void abortToHome () {
        // Radio times are reset through SyncHandler before the app is relaunched.
        SyncHandler syncHandler = new SyncHandler(this);
        syncHandler.resetRadioTimes();
        this.restartApp();
    }

    protected void onBluetoothReady() {
        //NOTE: optional hook for subclasses
    }

    @Override
    public void onSkipped(String messageId) {
        super.onSkipped(messageId);
        switch (messageId) {
            // Declining to enable Bluetooth restarts the app instead of staying on this screen.
            case "enable_bluetooth":
                this.restartApp();
                break;
            default:
                break;
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys and formats here must match what onCreate reads back.
        outState.putString("corrState", this.state.name());
        outState.putString("onlyProgram", Boolean.toString(this.onlyProgram));
        super.onSaveInstanceState(outState);
    }
}
