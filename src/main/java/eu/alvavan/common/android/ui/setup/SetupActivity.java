/*
 * Runs a first-run setup flow that swaps agreement, serial-entry, pairing and map-download screens
 * in one container, and finishes once a commlink is ready. onCreate shows either the agreement
 * screen or, when the restart extra is true, the serial screen. Saving serial data stores the keys
 * and moves on to pairing. Link status callbacks update the pairing screen and, on the first
 * connection, call onSetupComplete after a delay. The bluetoothReady flag is shared by back
 * navigation, showNextStep and the status handling, so the connected handling does not repeat.
 */
package eu.alvavan.common.android.ui.setup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import eu.alvavan.common.android.io.commlink.ClientEvent;
import eu.alvavan.common.android.io.commlink.ServiceListener;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.ui.commlink.setup.CommlinkPairingFragment;
import eu.alvavan.common.android.ui.commlink.setup.CommlinkSerialFragment;
import eu.alvavan.common.android.ui.commlink.setup.LicenceAgreementFragment;
import eu.alvavan.common.android.ui.commlink.setup.MapDownloadFragment;
import eu.alvavan.common.android.ui.commlink.setup.MapFileListFragment;
import eu.alvavan.common.android.ui.dialogs.TutorialDialog;
import eu.alvavan.common.android.ui.setup2.SetupController;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.maps.MapItem;
import eu.alvavan.common.commlink.LinkStateEvent;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SetupActivity extends BaseActivity
        implements ServiceListener, TutorialDialog.TutorialListener, CommlinkPairingFragment.PairingActionListener, CommlinkSerialFragment.SerialSaveListener, LicenceAgreementFragment.AgreementListener, MapDownloadFragment.DownloadListener, MapFileListFragment.MapSelectListener {

    /**
     * Intent extra key read by startScan; a true value skips the agreement screen.
     */
    public static String restartSetupExtra = "restart.setup";
    protected SetupController setupView;
    /**
     * The serial-entry fragment, built once in onCreate and reused by onAgreementAccepted.
     */
    protected CommlinkSerialFragment mapSelector;
    /**
     * Only onSaveComLinkData sets this field and masterKey; searchCommlink and onLinkStatus read
     * them later.
     */
    private String searchLink;
    private String masterKey;

    /**
     * Set true when a link reports connected or ready, or when the master key matches. Back
     * navigation clears it, so a fresh connection event is needed before setup completes again.
     */
    private boolean bluetoothReady = false;

    /**
     * These fragments are created once with the activity and reused on every container
     * replacement.
     */
    private LicenceAgreementFragment initializeFragment = new LicenceAgreementFragment();
    private MapFileListFragment deviceFragment = new MapFileListFragment();
    private MapDownloadFragment mapsFragment = new MapDownloadFragment();
    private CommlinkPairingFragment keyFragment = new CommlinkPairingFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UiResources.LayoutIds.activity_initialize_gear);
        setupToolbar();
        setActionBarTitle(AppUtils.getAppName(this));

        setupView = new SetupController(this, this);

        mapSelector = createSerialFragment();
        if (startScan()) {
            replaceFragmentWithoutExtras(UiResources.UiIds.initialize_gear_container, mapSelector, false, false);
        } else {
            replaceFragmentWithoutExtras(UiResources.UiIds.initialize_gear_container, initializeFragment, false, false);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(UiResources.UiIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean startScan() {
        Intent intent = getIntent();
        // The extra must be present and true; an extra set to false behaves like no extra.
        return intent != null && intent.hasExtra(restartSetupExtra) &&
                intent.getBooleanExtra(restartSetupExtra, false);
    }

    @Override
    public void onBackPressed() {
        bluetoothReady = false;
        // With no screen left on the back stack, back relaunches the app instead of just closing
        // this activity.
        if (isBackStackEmpty()) {
            restartApp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void openBluetoothSettings() {
        onFinishRequested();
    }

    @Override
    public void searchCommlink() {
        // the master key skips the commlink search
        if (masterKey.equals("<MASTER_KEY>")) {
            // On a match the link is marked found and ready and setup completes at once. Otherwise
            // the controller starts the search, and its outcome arrives through onLinkStatus.
            setupView.setLinkFound(true);
            bluetoothReady = true;
            onSetupComplete();
            logger.info("Master key found, searching link skipped");
        } else {
            setupView.startCommlink();
        }

    }

    /**
     * Builds the serial screen from the company name and the link pattern loaded by LoggerUtils.
     */
    protected CommlinkSerialFragment createSerialFragment() {
        String packageName = LoggerUtils.loadLinkPattern(this);
        return CommlinkSerialFragment.newInstance(LoggerUtils.getCompanyName(this), packageName);
    }

    @Override
    public void onAgreementAccepted() {
        replaceFragmentWithoutExtras(UiResources.UiIds.initialize_gear_container, mapSelector, true, false);
    }

    @Override
    public void onSaveComLinkData(String masterKey, String searchKey) {
        this.masterKey = masterKey;
        this.searchLink = searchKey;

        // The keys are saved before the flow advances, so the next step works with stored values.
        setupView.saveCompany(this.masterKey, this.searchLink);
        showNextStep();
    }

    public void showNextStep() {
        // If the link was already ready, for example after the master key matched, the pairing
        // screen is skipped and setup completes directly.
        if (!bluetoothReady) {
            replaceFragmentWithoutExtras(UiResources.UiIds.initialize_gear_container, keyFragment, true, false);
        } else {
            onSetupComplete();
        }
    }

    /**
     * Empty here. It is the completion point reached from showNextStep, searchCommlink and the
     * delayed ready handler.
     */
    public void onSetupComplete() {
    }

    public void restartApp() {
        Context context = getBaseContext();
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (mStartActivity != null) {
            // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task and
            // discards the current one. finish runs only when a launch intent exists.
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mStartActivity);
            finish();
        }
    }

    private void onFinishRequested() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onDownloadRequested(MapItem item) {
        mapsFragment.setMapItem(item);
        setActionBarTitleRes(UiResources.StringIds.Download_New_Maps);
        replaceFragmentWithoutExtras(UiResources.UiIds.initialize_gear_container, mapsFragment, true, false);
    }

    @Override
    public void onDownloadFinished() {
        restartApp();
    }

    @Override
    public void onDownloadAborted() {
        // Waits one second and then restarts on the UI thread, because Timer runs its task on a
        // background thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            private void restart() {
                restartApp();
            }

            @Override
            public void run() {
                runOnUiThread(() -> restart());
            }
        }, 1000);
    }


    @Override
    public void onFinished(String s) {
        super.onFinished(s);
        // Only the "setup_failed" key is handled: finishing it opens a help page in a browser,
        // while skipping it (onSkipped) exits the process.
        switch (s) {
            case "setup_failed":
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://setup-help.example/")));
                break;
        }
    }

    @Override
    public void onSkipped(String s) {
        super.onSkipped(s);
        switch (s) {
            case "setup_failed":
                System.exit(0);
                break;
        }
    }

    @Override
    public void onLinkStatus(ClientEvent event, LinkStateEvent status) {
        // Every status reaches the pairing fragment first; the switch then decides the setup-side
        // actions.
        keyFragment.updateState(status.getState());
        logger.info("Commlink connection status : " + status.getState().toString());
        switch (status.getState()) {
            case CONNECTED:
            case READY:
                // A CONNECTED event followed by READY triggers this block only once, because the
                // first event sets the flag.
                if (!bluetoothReady) {
                    bluetoothReady = true;
                    setupView.setLinkFound(true);
                    setupView.showConnected();

                    // The keys are saved again now that a link is confirmed.
                    setupView.saveCompany(this.masterKey, this.searchLink);

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        private void onReady() {
                            logger.info("Bluetooth ready");
                            // The three-second delay leaves the connected state on screen.
                            // Completion is skipped if the activity was destroyed in the meantime.
                            if (!isDestroyed()) {
                                onSetupComplete();
                            }
                        }

                        @Override
                        public void run() {
                            runOnUiThread(() -> onReady());
                        }
                    }, 3000);
                }
                break;
            case BUSY:
            case BLUETOOTH_OFF:
            case CONNECTING:
            case DISCONNECTED:
            case INITIALIZING:
                // Intermediate states need nothing beyond the fragment update above.
                break;
            case COMMLINK_NOT_FOUND:
            case COMMLINK_NOT_PAIRED:
                // The link is marked as missing, and a message is shown under the same key that
                // onFinished and onSkipped react to.
                setupView.setLinkFound(false);
                showProgressMessage("setup_failed");
                break;
        }
    }

    @Override
    public void onProgressStatus(ClientEvent event, int progress) {

    }

    @Override
    public void onLinkStatusValue(String s, int i) {

    }

    @Override
    public void onLinkChanged(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoggersFound(Set<Integer> set) {

    }

    @Override
    public void onProgress(int i) {

    }

    @Override
    public void onMeasurement(int i, double v) {

    }

    @Override
    public void onDeviceNumber(int i) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the controller created in onCreate.
        setupView.release();
    }
}
