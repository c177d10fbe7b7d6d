/*
 * Drives a logger correlation measurement from one activity by swapping fragments in the
 * fl_measurement container: choosing loggers, syncing or programming them in a table or drive-by
 * map, placing them on a map, waiting out the recording, then collection and a calculation result.
 * Fragments report back through the listener methods implemented here, and each callback picks the
 * next screen. The inherited state field is set to DEPLOYING in startDeployment, to
 * DEPLOYMENT_FINISHED when deployment ends, to WAIT_FOR_REC_START or WAIT_FOR_REC_END when the
 * correlation screen resumes, and is advanced by searchCommlink when a timer period ends. The
 * selected serials in loggerIds and the inherited onlyProgram, deploymentPending and
 * startInMinutes values are shared by these steps. Steps that read the sync table need the logger
 * table fragment that startMeasurement builds on its non-drive-by path.
 */
package eu.alvavan.common.android.zonescan.correlation;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.zxing.integration.android.IntentIntegrator;

import eu.alvavan.common.android.io.commlink.SyncHandler;
import eu.alvavan.common.android.location.TrackingState;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.correlation.CorrelationMeasurementActivity;
import eu.alvavan.common.android.ui.correlation.measurement.CalculationResultFragment;
import eu.alvavan.common.android.ui.correlation.measurement.DeploymentFinishedFragment;
import eu.alvavan.common.android.ui.correlation.measurement.OvernightCorrelationFragment;
import eu.alvavan.common.android.ui.correlation.measurement.QuickCorrelationFragment;
import eu.alvavan.common.android.ui.correlation.measurement.SynchronizationInfoFragment;
import eu.alvavan.common.android.ui.fragments.StatusFragment;
import eu.alvavan.common.android.ui.gps.AbstractMapFragment;
import eu.alvavan.common.android.ui.gps.GpsControlsFragment;
import eu.alvavan.common.android.ui.gps.MapFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.fragments.LoggerTableFragment;
import eu.alvavan.common.android.zonescan.fragments.RetryCommunicationFragment;
import eu.alvavan.common.android.zonescan.fragments.DriveByFragment;
import eu.alvavan.common.android.zonescan.fragments.ZoneScanMapFragment;
import eu.alvavan.common.android.zonescan.loggerset.LoggerSets;
import eu.alvavan.common.android.zonescan.setup.AddLoggersFragment;
import eu.alvavan.common.android.zonescan.setup.LoggerSetFragment;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.deployment.NamedItem;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

/**
 * Abstract class for zone correlation measurement.
 */
public abstract class AbstractCorrelationActivity extends
        CorrelationMeasurementActivity implements
        DeploymentFinishedFragment.DeploymentListener,
        OvernightCorrelationFragment.CorrelationStartListener,
        QuickCorrelationFragment.CorrelationStartListener,
        CalculationResultFragment.CalculationResultListener,
        SynchronizationInfoFragment.SynchronizationListener,
        GpsControlsFragment.GpsControlsListener,
        AbstractMapFragment.OnLayerSelectListener,
        MapFragment.MapInteractionListener,
        DeployLoggerFragment.DeployListener,
        LoggerSelectFragment.LoggerSelectListener,
        RetryCommunicationFragment.RetryActionListener,
        DriveByFragment.DriveByListener,
        LoggerTableFragment.LoggerTableListener,
        AddLoggersFragment.ScanListener,
        LoggerSetFragment.LoggerSetListener {

    /**
     * Fragments of the current screen; each is reassigned when its screen is rebuilt, so a field
     * can still point to a fragment that is no longer shown, which is why several callers check
     * isVisible.
     */
    protected StatusFragment statusFragment;
    protected LoggerTableFragment loggerMeasureFragment;
    protected RetryCommunicationFragment deploymentFragment;
    protected MapFragment mapFragment;
    protected GpsControlsFragment gpsTracker;
    /**
     * Holds a DeployLoggerFragment once startDeployment has run; onMapTapped casts it back to that
     * type.
     */
    protected ScanControlsFragment recordingFragment;
    protected DeploymentFinishedFragment correlationFragment;
    protected AddLoggersFragment setupFragment;
    /**
     * Serial numbers of the loggers in this measurement: restored from saved state, extended from
     * the intent, replaced by a selection, and turned into an int array by startMeasurement.
     */
    protected ArrayList<Integer> loggerIds = new ArrayList<>();
    /**
     * Set from the intent extra loggerSleepMode; when true, several end points restart the app
     * instead of moving on, and a selection first shows the loggers_sleep message.
     */
    protected boolean sleepMode = false;
    /**
     * Makes the delayed collection start in searchCommlink run at most once for this activity; it
     * is never reset.
     */
    private boolean timerFired = false;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the list saved under loggerArray in onSaveInstanceState.
            loggerIds = savedInstanceState
                    .getIntegerArrayList("loggerArray");
        }
        Intent intent = getIntent();
        if (intent != null) {
            onlyProgram = intent.getBooleanExtra(
                    "onlyProgram", false);
            // Intent IDs are appended after any restored ones, so a launch with IDs {4, 7} and an
            // empty restored list gives loggerIds [4, 7].
            int[] loggers = intent
                    .getIntArrayExtra("loggerIds");
            if (loggers != null) {
                for (int serialNo : loggers) {
                    loggerIds.add(serialNo);
                }
            }
            sleepMode = intent.getBooleanExtra(
                    "loggerSleepMode", false);
        }
        // Nothing is shown until Bluetooth is on; onBluetoothReady makes the same choice later.
        // With no loggers the user picks them first, otherwise the measurement starts at once.
        if (checkBluetoothEnabled()) {
            if (loggerIds.isEmpty()) {
                showStartFragment(onlyProgram);
            } else {
                startMeasurement(onlyProgram);
            }
        }
    }

    /**
     * Shows the logger selection.
     */
    private void showStartFragment(boolean isQuickMeasurement) {
        LoggerSelectFragment loggerSelect = new LoggerSelectFragment();
        // The quick flag is passed on as setDeployedOnly.
        loggerSelect.setDeployedOnly(isQuickMeasurement);
        replaceFragmentWithoutExtras(UiResources.Ids.fl_measurement, loggerSelect, false,
                false);
    }

    /** {@inheritDoc} */
    @Override
    public void onLoggersSelected(List<Integer> loggers) {
        // An empty choice only warns and keeps the current screen.
        if (loggers.isEmpty()) {
            logger.warn("No loggers selected for measurement");
            showToastRes(ZonescanResources.StringIds.Select_loggers_to_sync);
        } else {
            // Only an ArrayList replaces loggerIds; any other List type is ignored and the earlier
            // IDs stay. The caller's list is shared, not copied.
            if (loggers instanceof ArrayList<?>) {
                this.loggerIds = (ArrayList<Integer>) loggers;
            }
            // In sleep mode the loggers_sleep message comes first, and onFinished starts the
            // measurement when it finishes; otherwise the subclass's setupToolbar takes over.
            if (sleepMode) {
                showProgressMessage("loggers_sleep");
            } else {
                setupToolbar();
            }
        }
    }

    /**
     * Hook for subclasses, run after a normal logger selection outside sleep mode.
     */
    protected abstract void setupToolbar();

    /** {@inheritDoc} */
    @Override
    public void onCorrelationStart(int timeInMin, boolean isQuickMeasurement) {
        if (onlyProgram) {
            logger.info("Start new recording in {} min - isQuickMeasurement :{}", timeInMin, isQuickMeasurement);
        }
        // The quick flag and the time in minutes are stored before startMeasurement, because the
        // fragments built there read deploymentPending and startInMinutes.
        this.deploymentPending = isQuickMeasurement;
        this.startInMinutes = timeInMin;
        startMeasurement(onlyProgram);
    }

    @Override
    public void onLoggerSetRequested() {
        showLoggerSetup();
    }

    /**
     * Shows the logger set selection.
     */
    private void showLoggerSetup() {
        LoggerSetFragment loggerSetFragment = new LoggerSetFragment();
        // The logger set filter is on only in program-only mode.
        loggerSetFragment.setFilterActive(onlyProgram);
        replaceFragmentWithoutExtras(UiResources.Ids.fl_measurement, loggerSetFragment,
                true, false);
    }

    /**
     * Starts the measurement fragment with the selected loggers and marks the
     * measurement as in progress.
     *
     * @param driveby
     *            Boolean flag for drive-by measurement
     */
    protected void startMeasurement(boolean driveby) {
        measuring = true;
        // loggerIds must hold no null element, since ArrayUtils.toPrimitive unboxes each one.
        int[] loggerIdArray = ArrayUtils.toPrimitive(loggerIds
                .toArray(new Integer[loggerIds.size()]));
        // LoggerSets.isDriveBy decides the layout from the flag: one path shows a drive-by map,
        // read-only when the flag is true, with GPS controls and status; the other a logger table
        // with status. All callers pass the current onlyProgram value.
        if (LoggerSets.isDriveBy(driveby)) {
            mapFragment = new DriveByFragment()
                    .setLoggerIds(loggerIdArray).setReadOnly(driveby)
                    .setForceSync(deploymentPending)
                    .setShowLabels(true)
                    .setLayerTypes(MapElement.PIPE_SEGMENT, MapElement.LOGGER, MapElement.TEXT);
            gpsTracker = new GpsControlsFragment();
            statusFragment = new StatusFragment();
            replaceFragment(UiResources.Ids.fl_measurement, mapFragment, false, false,
                    gpsTracker, statusFragment);

        } else {
            // The table gets the quick flag and startInMinutes, so onCorrelationStart must set
            // them before calling here; later steps read this fragment's sync table.
            loggerMeasureFragment = new LoggerTableFragment();
            loggerMeasureFragment.setLoggerNumbers(loggerIdArray)
                    .setOnlyProgram(driveby)
                    .setQuickMeasurement(deploymentPending)
                    .setProgramNumber(startInMinutes)
                    .setLoggerSleepMode(sleepMode);
            statusFragment = new StatusFragment();
            replaceFragment(UiResources.Ids.fl_measurement, loggerMeasureFragment, true,
                    false, statusFragment);
        }
    }

    @Override
    public void onAddLoggersRequested(Integer loggerSetId) {
        // A null ID means the project's selected logger set; with none selected the method returns
        // and the screen stays as it was.
        if (loggerSetId == null) {
            NamedItem loggerSetItem = LoggerSets.getSelectedLoggerSet();
            if (null == loggerSetItem) {
                logger.info("no logger set for the project.");
                return;
            }
            loggerSetId = loggerSetItem.getId();
            logger.info("using current logger set for the project.");
        }

        setupFragment = new AddLoggersFragment();
        setupFragment.selectLoggerSet(loggerSetId);
        replaceFragmentWithoutExtras(UiResources.Ids.fl_measurement, setupFragment, true,
                false);
    }

    /**
     * Shows the given text in the status fragment.
     *
     * @param statusText
     *            text to show
     */
    @Override
    public void setStatusText(String statusText) {
        // Null until a measurement or deployment screen is built, so earlier text is dropped.
        if (statusFragment != null) {
            statusFragment.setStatusText(statusText);
        }
    }

    /** Programming ended: the loggers not reached. */
    @Override
    public void onLoggersSelected(Set<Integer> loggers) {
        // Forwards to onDeployedLoggersUpdated, so an empty set moves on to deployment, or a
        // restart in sleep mode, and a non-empty one shows the retry screen.
        onDeployedLoggersUpdated(loggers);
    }

    /** Reading ended: the loggers not reached. */
    @Override
    public void onLoggersProgrammed(Set<Integer> loggers) {
        // Forwards to onLoggerSetReady: an empty set leads to the calculation prompt, a non-empty
        // one to the retry screen.
        onLoggerSetReady(loggers);
    }

    public void onDeployedLoggersUpdated(Set<Integer> deployedLoggers) {
        // Also called from searchCommlink with the sync table's deployed IDs. Example: an empty
        // set outside sleep mode starts deployment; {12, 15} lists those two on the retry screen.
        if (deployedLoggers.isEmpty()) {
            logger.info("corrState {}", state);
            if (sleepMode) {
                restartApp();
            } else {
                startDeployment();
            }
        } else {
            showDeploymentStatus(deployedLoggers);
        }
    }

    /**
     * Shows the deployment status of the given loggers.
     *
     * @param loggerIds
     *            deployed logger IDs
     */
    private void showDeploymentStatus(Set<Integer> loggerIds) {
        // The retry screen is added over the current one rather than swapped in, so
        // onReprogramLoggers, onDeployLoggers and onViewResults remove it again. The parameter
        // hides the field of the same name.
        deploymentFragment = new RetryCommunicationFragment();
        deploymentFragment.setDeployed(onlyProgram);
        deploymentFragment.setFinishMode(sleepMode);
        deploymentFragment.setLoggerIds(loggerIds);
        addFragment(UiResources.Ids.fl_measurement, deploymentFragment);
    }

    @Override
    public void onReprogramLoggers(Set<Integer> loggerIds) {
        // The status fragment is removed before the views are updated, since the chosen IDs make
        // it redundant. When every logger was reached it was never shown.
        if (deploymentFragment != null) {
            removeFragment(deploymentFragment);
        }
        // Each view is told only while visible, so a reference to a replaced fragment is skipped;
        // the table resyncs the IDs and the drive-by map rescans for them.
        if (loggerMeasureFragment != null && loggerMeasureFragment.isVisible()) {
            loggerMeasureFragment.syncLoggers(ArrayUtils.toPrimitive(loggerIds
                    .toArray(new Integer[loggerIds.size()])));
        }
        if (mapFragment != null && mapFragment.isVisible()
                && mapFragment instanceof DriveByFragment) {
            ((DriveByFragment) mapFragment)
                    .startScanFor(ArrayUtils.toPrimitive(loggerIds
                            .toArray(new Integer[loggerIds.size()])));
        }
    }

    @Override
    public void onDeployLoggers() {
        if (deploymentFragment != null && deploymentFragment.isVisible()) {
            removeFragment(deploymentFragment);
        }
        startDeployment();
    }

    private void startDeployment() {
        // DEPLOYING tells searchCommlink to count placed loggers when its timer period ends.
        state = MeasurementState.DEPLOYING;
        logger.info("corrState {}", state);
        mapFragment = new ZoneScanMapFragment()
                .setSelectedIds(new Integer[] {ZonescanResources.MenuIds.map_context_menu})
                .setContextMenuEnabled(true)
                .setShowLabels(true)
                .setLayerTypes(
                        MapElement.PIPE_SEGMENT,
                        MapElement.LOGGER,
                        MapElement.TEXT);
        gpsTracker = new GpsControlsFragment();
        // The deploy controls get the selected serials; their timer shows only for a quick
        // measurement.
        recordingFragment = new DeployLoggerFragment();
        recordingFragment.setLoggerSerials(loggerIds);
        recordingFragment.setTimerVisible(deploymentPending);
        statusFragment = new StatusFragment();

        // A quick measurement needs loggerMeasureFragment from the table path. The resync runs
        // before replaceFragment so the table is still visible; mapFragment already points at the
        // new, unshown map, so the drive-by branch of onReprogramLoggers is skipped.
        if (deploymentPending) {
            onReprogramLoggers(loggerMeasureFragment.getSyncTable().getSyncedLoggerIds());
        }
        // The map replaces the screen together with GPS controls, deploy controls and status.
        replaceFragment(UiResources.Ids.fl_measurement, mapFragment, false, true, gpsTracker, recordingFragment, statusFragment);
        if (deploymentPending) {
            // the deploy controls show the time left until the recording starts
            onMeasurementStart(loggerMeasureFragment.getSyncTable().secondsUntilMeasurement());
        }
    }

    @Override
    public void onViewResults() {
        if (deploymentFragment != null && deploymentFragment.isVisible()) {
            removeFragment(deploymentFragment);
        }
        promptConfirmation();
    }

    /** Finish of the sleep-mode run; otherwise the countdown's end. */
    @Override
    public void onFinish() {
        if (sleepMode) {
            restartApp();
        } else {
            super.onFinish();
        }
    }

    /**
     * Confirmation dialog on Complete Measurement.
     */
    private void promptConfirmation() {
        // Example: a program-only run that is not quick ends at once through finishStep; every
        // other run asks first with the confirm_calc dialog, handled in onFinished and onSkipped.
        if (!deploymentPending && onlyProgram) {
            finishStep();
        } else {
            showProgressDialog("confirm_calc", "", false);
        }
    }

    /**
     * Shows the calculation result fragment after a delay of two seconds.
     */
    private void scheduleCorrelationDialog() {
        // The timer thread must not touch fragments, so the swap is posted to the UI thread. Each
        // call makes its own Timer.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        CalculationResultFragment fragment = new CalculationResultFragment();
                        replaceFragmentWithoutExtras(UiResources.Ids.fl_measurement,
                                fragment, false, true);
                    }
                });
            }

        }, 2000); // fire after 2 secs
    }

    @Override
    public void onStandardSync() {
        // Clears program-only mode so later steps treat this as a full sync.
        onlyProgram = false;
        startMeasurement(false);
    }

    public void onLoggerSetReady(Set<Integer> loggerIds) {
        // Empty means no logger is left to retry, so the calculation prompt follows.
        if (!loggerIds.isEmpty()) {
            showDeploymentStatus(loggerIds);
        } else {
            promptConfirmation();
        }
    }

    @Override
    public void onLayoutReady() {
        if (mapFragment != null) {
            mapFragment.zoomToFit();
        }
    }

    @Override
    public void onMapTouch(MotionEvent event, MapView mapView) {
        // A manual touch stops following GPS, so onLocationUpdated, which moves the map only while
        // tracking, no longer pulls it back.
        if (gpsTracker.getGpsTracker().isTracking()) {
            gpsTracker.getGpsTracker().stopTracking();
        }
    }

    /**
     * Called when the logger deployment is finished.
     */
    @Override
    public void onDeployFinished() {
        // A quick measurement goes on to the correlation screen without recording started;
        // otherwise deployment is the last step and the app restarts.
        state = MeasurementState.DEPLOYMENT_FINISHED;
        logger.info("corrState {}", state);
        if (deploymentPending) {
            showCorrelation(false);
        } else {
            restartApp();

        }
    }

    /**
     * Show the correlation screen
     *
     * @param startMeasuring
     *            true if recording should be started as well
     */
    private void showCorrelation(boolean startMeasuring) {
        setActionBarTitleRes(ZonescanResources.StringIds.Measurement);
        correlationFragment = new DeploymentFinishedFragment();
        correlationFragment.setMeasuring(startMeasuring);
        replaceFragmentWithoutExtras(UiResources.Ids.fl_measurement, correlationFragment, false, true);
    }

    @Override
    public void onFragmentResumed() {
        // Requires showCorrelation to have run and the table path to exist. The fragment's
        // measuring flag picks the state: showCorrelation(true) from searchCommlink leads to
        // WAIT_FOR_REC_END, showCorrelation(false) from onDeployFinished to WAIT_FOR_REC_START.
        state = correlationFragment.isMeasuring() ? MeasurementState.WAIT_FOR_REC_END
                : MeasurementState.WAIT_FOR_REC_START;
        logger.info("corrState {}", state);
        // the countdown runs to the start of the recording programmed, or to its end
        SyncHandler programmed = loggerMeasureFragment.getSyncTable();
        if (state == MeasurementState.WAIT_FOR_REC_END) {
            onMeasurementComplete(programmed.secondsUntilSyncStart());
        } else {
            onMeasurementStart(programmed.secondsUntilMeasurement());
        }
    }

    @Override
    public void onMapTapped(int x, int y, Logger2 logger2, Area2 area) {
        gpsTracker.startTrackingIfAvailable();
        // The tapped pixel becomes map coordinates for the deploy controls; the cast below holds
        // because startDeployment sets recordingFragment to a DeployLoggerFragment, and layers are
        // redrawn only when placing succeeds.
        LatLong toLatlong = mapFragment.pixelToLatLong(x, y);
        // deploy the logger at the tapped position
        if (((DeployLoggerFragment) recordingFragment).deployLogger(toLatlong, logger2, area)) {
            showMapLayers();
        }
    }

    /**
     * Inserts the logger and text layers to the map.
     */
    protected void showMapLayers() {
        // Does nothing before a map exists.
        if (null != mapFragment) {
            mapFragment.addLayers(MapElement.LOGGER, MapElement.TEXT);
        }
    }

    @Override
    public void onLayerSelected(Layer layerView, int index) {
        // do nothing here.
    }

    /** Forwards a status message to the status fragment. */
    @Override
    public void onStatusMessage(String message) {
        showStatus(message);
    }

    /** Shows the message if the status fragment is visible. */
    protected void showStatus(String message) {
        // Messages arriving while the status view is hidden are dropped.
        if (statusFragment != null && statusFragment.isVisible()) {
            statusFragment.setStatusText(message);
        }
    }

    @Override
    public void startScan() {
        // The scan result comes back through onActivityResult.
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setTargetApplications(PreferenceHelper.getBarcodeFormats());
        scanIntegrator.initiateScan();

    }

    @Override
    public void onMapSelected(TrackingState state) {
        // Needs the tracker and the map; when tracking turns on, the map first jumps to the
        // current position. The deploy controls hear of every state change, even without a map.
        if (gpsTracker != null && gpsTracker.getGpsTracker() != null
                && mapFragment != null) {

            if (state == TrackingState.TRACKING_ENABLED) {
                mapFragment
                        .animateToPosition(gpsTracker.getGpsTracker().getLatLong());
            }
            updateGpsLayer(state);
        }
        if (recordingFragment != null) {
            recordingFragment.setLoggerSetCallback(state);
        }
    }

    /** Shows or removes the GPS position layer of the map. */
    private void updateGpsLayer(TrackingState state) {
        // Nothing happens until the map has a controller. The overlay is drawn only while tracking
        // is off and a position is known, since while tracking the map itself follows the
        // position; in every other case any GPS overlay is removed.
        if (mapFragment.getMapController() != null) {
            if (gpsTracker.getGpsTracker() != null
                    && gpsTracker.getGpsTracker().getStatus() == TrackingState.AVAILABLE
                    && gpsTracker.getGpsTracker().getLatLong() != null
                    && state == TrackingState.TRACKING_DISABLED) {
                Layer gpsLayer = mapFragment.getMapController().createOverlay(
                        MapElement.GPSPOSITION,
                        gpsTracker.getGpsTracker().getLatLong(),
                        -35, 5);
                mapFragment.getMapController().addLayer(gpsLayer);
            } else {
                mapFragment.getMapController().removeOverlays(MapElement.GPSPOSITION);
            }
        }
    }

    @Override
    public void onLocationUpdated(Location location) {

        // Location updates move the map only while tracking is on.
        if (gpsTracker != null && gpsTracker.getGpsTracker() != null
                && gpsTracker.getGpsTracker().isTracking()) {

            // update gps position in the map
            if (mapFragment != null) {
                mapFragment
                        .animateToPosition(LatLongUtils2.fromLocation(location));
            }

        }
    }

    public void onFinishTracking() {
        // nothing to do here at this time
    }

    public void onTrackingLost() {
        // nothing to do here at this time
    }

    @Override
    public void onCalculationSucceeded() {
        finishStep();
    }

    /**
     * Restarts the application.
     */
    protected void finishStep() {
        // Subclasses can override this to end a step differently; here it restarts the app.
        restartApp();
    }

    @Override
    public void onCalculationFailedBack() {
        restartApp();
    }

    /** The logger sets are done: back to the logger selection. */
    @Override
    public void onFinishRequested() {
        showStartFragment(onlyProgram);
    }

    @Override
    public void onAdvancedSync() {
        // NOP: the collection screen here is the standard one (version 2)
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // Every result goes to both the setup and the deploy fragments that exist, each with the
        // request code to judge it.
        super.onActivityResult(requestCode, resultCode, intent);
        if (setupFragment != null) {
            setupFragment.onScanResult(requestCode, resultCode, intent);
        }
        if (recordingFragment != null) {
            recordingFragment.onScanResult(requestCode, resultCode, intent);
        }
    }

    private void showLoggerCollection() {
        SynchronizationInfoFragment synchronizationFragment = SynchronizationInfoFragment.newInstance(2);
        setActionBarTitleRes(ZonescanResources.StringIds.Collect_Loggers);
        replaceFragmentWithoutExtras(UiResources.Ids.fl_measurement,
                synchronizationFragment, false, true);
    }

    /**
     * Called when the timer period ends; advances the measurement state.
     */
    @Override
    protected void searchCommlink() {
        // The WAIT_FOR_REC_START and DEPLOYMENT_FINISHED cases, and DEPLOYING when enough loggers
        // are placed, read loggerMeasureFragment's sync table, so the table path must have run.
        switch (state) {
            case WAIT_FOR_REC_START:
            case DEPLOYMENT_FINISHED:
                // State moves to WAIT_FOR_REC_END before onDeployedLoggersUpdated runs on the
                // deployed IDs; the countdown then runs to the sync start.
                state = MeasurementState.WAIT_FOR_REC_END;
                logger.info("onTimerFinish : Timer setting for recording");
                onDeployedLoggersUpdated(loggerMeasureFragment.getSyncTable().getDeployedLoggerIds());
                if (correlationFragment != null
                        && correlationFragment.isVisible()) {
                    // The fragment change is posted to the UI thread, and only when the
                    // correlation screen is visible.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            correlationFragment.showCollectionProgress();
                        }
                    });
                }
                onMeasurementComplete(loggerMeasureFragment.getSyncTable().secondsUntilSyncStart());
                break;

            case WAIT_FOR_REC_END:
                logger.info("onTimerFinish : Timer finished after recording");
                if (correlationFragment != null && correlationFragment.isVisible()) {
                    runOnUiThread(this::finishCorrelation);// only if we are
                    // currently visible
                }
                // Collection starts two seconds later on the UI thread; timerFired, read and set
                // there, keeps a second run of this case from starting it again.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(this::finishCollection);
                    }

                    private void finishCollection() {
                        if (!timerFired) {
                            timerFired = true;
                            onCollectionStart();
                        }
                    }
                }, 2000); // fire after 2 secs
                break;

            case DEPLOYING:
                // Counts deployments in the current selection whose logger serial is among
                // loggerIds, refreshing each logger from the database first. Inside the loop,
                // logger names that Logger2 and hides the log field.
                List<? extends LoggerDeployment2> deployments = SelectionModel.getInstance().listLoggerDeployments();
                int dbCount = 0;
                Set<Integer> prog = new HashSet<>(loggerIds);
                for (LoggerDeployment2 dep : deployments) {
                    Logger2 logger = dep.getLogger();
                    SelectionModel.getDatabaseManager().getDb()
                            .getLoggerDao().refresh((Logger) logger); // read logger from database
                    if (prog.contains(logger.getSerialNo())) {
                        dbCount++;
                    }
                }
                logger.info("loggers programmed {}  deployed {}", prog.size(),
                        dbCount);

                // At least two of the selected loggers must be placed. Example: loggerIds [101,
                // 102, 103] with deployments for 101 and 205 gives dbCount 1, so timer_expired
                // shows; deployments for 101 and 103 give 2 and the correlation screen opens with
                // recording started.
                if (dbCount >= 2) {
                    onDeployedLoggersUpdated(loggerMeasureFragment.getSyncTable().getDeployedLoggerIds());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            state = MeasurementState.DEPLOYMENT_FINISHED;
                            logger.info("corrState {}", state);
                            showCorrelation(true);
                        }
                    });
                } else {
                    showProgressMessage("timer_expired");
                }
                break;

            default:
                break;
        }
        // For DEPLOYING the change to DEPLOYMENT_FINISHED is posted to the UI thread, so this log
        // may still show the old state.
        logger.info("corrState {}", state);
    }

    /**
     * Shows the finished state in the correlation fragment.
     */
    private void finishCorrelation() {
        // Reached only when the correlation screen was visible.
        correlationFragment.showFinished();
    }

    /**
     * Subclasses can override the collection step; it is reached once, through the delayed task in
     * searchCommlink.
     */
    protected void onCollectionStart() {
        showLoggerCollection();
    }

    /** Display the status of correlation in the screen */
    @Override
    protected void showMessage(final String statusText) {
        // Display the status of correlation in the screen.
        if (correlationFragment != null && correlationFragment.isVisible()) {
            // The correlation screen takes the countdown text when visible, otherwise the deploy
            // controls; with neither visible the text is dropped.
            correlationFragment.setTimerText(statusText);
        } else if (recordingFragment != null && recordingFragment.isVisible()) {
            recordingFragment.setTimerText(statusText);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // loggerArray is what onCreate reads back; state must be non-null for state.name().
        outState.putString("corrState",
                state.name());
        outState.putString("onlyProgram", Boolean
                .toString(onlyProgram));
        outState.putIntegerArrayList("loggerArray",
                loggerIds);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sequence of processes to be done upon completing each dialog box
     * functions
     */
    @Override
    public void onFinished(String dialogName) {
        // confirm_calc leads to the calculation result after the delay; loggers_sleep starts the
        // measurement that onLoggersSelected held back. The parent's handling runs after either.
        switch (dialogName) {
            case "confirm_calc":
                scheduleCorrelationDialog();
                break;

            case "loggers_sleep":
                startMeasurement(onlyProgram);
            default:
                break;
        }
        super.onFinished(dialogName);
    }

    @Override
    public void onSkipped(String dialogName) {
        // Skipping the calculation prompt ends the step, after the parent has handled the skip.
        super.onSkipped(dialogName);
        switch (dialogName) {
            case "confirm_calc":
                finishStep();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onBluetoothReady() {
        if (loggerIds.isEmpty()) {
            showStartFragment(onlyProgram);
        } else {
            startMeasurement(onlyProgram);
        }
    }
}
