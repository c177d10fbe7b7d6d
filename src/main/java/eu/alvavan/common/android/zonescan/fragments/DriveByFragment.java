/*
 * Runs a drive-by logger scan on the map: a SyncHandler created in onCreate finds and reads out
 * loggers and reports back through the ServiceListener callbacks here. The setters setLoggerIds,
 * setReadOnly and setForceSync must be called before onActivityCreated, which stores the settings
 * and starts the sync. A found logger becomes the selected deployment and gets a purple marker;
 * when a synced logger's number arrives, its latest measurement is recorded and its marker
 * recolored by leak score, computed first only in the smart scan mode. The sync stops in onPause
 * and restarts in onResume, and the hosting Activity must implement DriveByListener to receive
 * found logger sets and status messages.
 */
package eu.alvavan.common.android.zonescan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.alvavan.common.android.io.commlink.ClientEvent;
import eu.alvavan.common.android.io.commlink.CommlinkCommand;
import eu.alvavan.common.android.io.commlink.ServiceListener;
import eu.alvavan.common.android.io.commlink.SyncHandler;
import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.mapoverlay.MarkerOverlay;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.util.AppUtils.ScanMode;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.loggerset.LoggerSets;
import eu.alvavan.common.commlink.LinkStateEvent;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.leak.spectrum.LeakScoreListener;
import eu.alvavan.common.leak.spectrum.LeakScoreTask;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.util.Date;
import java.util.Set;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;

/**
 * Allows to scan loggers in drive-by mode.
 */
public class DriveByFragment extends ZoneScanMapFragment implements ServiceListener {
    // handles logger finding and readout
    private SyncHandler deviceScanner;
    
    // if true, the readout settings are not stored before the sync
    private boolean readOnly;
    
    // indicates if the sync should be forced
    private boolean forceSync;

    // The numbers of loggers to use, if not empty
    private int[] loggerIds;

    // If true, leak score and leak label are calculated and rendered.
    private boolean leakScoreEnabled;

    // true while the sync is stopped by onPause
    private boolean syncPaused;

    // communicates information back to the caller
    private DriveByListener listener;
    
    /**
     * The hosting Activity must implement this; onAttach casts to it and fails otherwise.
     */
    public static interface DriveByListener {
        /**
         * Receives the whole set of logger numbers the scan reported as found.
         */
        public void onLoggersSelected(Set<Integer> ids);
        /**
         * Receives link change messages and wake-up progress text.
         */
        public void onStatusMessage(String message);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created in onCreate so it exists before onActivityCreated starts the sync; it uses the
        // REACHABLE command and reports to this fragment.
        deviceScanner = new SyncHandler(getActivity(), CommlinkCommand.REACHABLE, this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        showMessage(ZonescanResources.StringIds.Read_Loggers);

        // Decided once per view creation; onDeviceNumber uses it to choose between running a
        // LeakScoreTask and using the stored measurement's leak score.
        leakScoreEnabled = AppUtils.matchesAppName(getActivity(), ScanMode.ZONESCAN_SMART);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In smart and multi scan modes the project's sync settings are rewritten with a new lock
        // time, then loaded again and handed to the scanner, so the scanner sees the lock time
        // just saved.
        if (AppUtils.matchesAppName(getActivity(), ScanMode.ZONESCAN_SMART, ScanMode.MULTISCAN)) {
            configureScan(readOnly);
            
            SyncSettings settings = new SyncSettings();
            settings.load(SelectionModel.getInstance().getProjectId());
            deviceScanner.setReadoutSettings(settings);
        }

        // Logger ids and the force flag are stored unless readOnly; this runs before the sync
        // start below.
        if (!readOnly)
            deviceScanner.storeReadoutSettings(loggerIds, forceSync);

        // Reset here so the onResume that follows does not start a second sync.
        syncPaused = false;
        // Starts the sync with the current readOnly flag and logger ids.
        configureZoomLimits(); 
    }

    
    /**
     * Stores an updated set of sync settings.
     * 
     * @param driveBy flag passed to the drive-by check of the logger sets
     */
    private void configureScan(boolean driveBy) {
        SyncSettings settings = new SyncSettings();
        settings.load(SelectionModel.getInstance().getProjectId());
        // Lock time starts at 3 minutes and becomes 15 when LoggerSets.isDriveBy returns true for
        // the given flag; the caller passes readOnly as that flag.
        settings.setLoggerLockMinutes(3);
        
        // longer lock time for drive-by
        if (LoggerSets.isDriveBy(driveBy))
            settings.setLoggerLockMinutes(15);
        
        // Saved under the project id, which is where onActivityCreated loads it back from.
        settings.save(SelectionModel.getInstance().getProjectId());
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement DriveByListener makes attaching fail with a
            // ClassCastException.
            listener = (DriveByListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    

    private void configureZoomLimits() {
        // Starts the sync with readOnly, false as the second flag, and the loggerIds field as it
        // stands, null included; also used to restart after a pause.
        deviceScanner.startSync(this.readOnly, false, loggerIds);
    }

    
    /**
     * Starts the scan for the specified lists of loggers
     */
    public void startScanFor(int[] loggerIds) {
        // Same start as above but with the caller's ids; the loggerIds field is not changed, so a
        // restart after onPause goes back to the field's ids.
        deviceScanner.startSync(this.readOnly, false, loggerIds);
    }

    
    /**
     * Specifies the numbers of loggers to read.
     * 
     * @param loggerIds logger numbers
     */
    public DriveByFragment setLoggerIds(int[] loggerIds) {
        // Setters return this for chaining and only affect the sync if called before
        // onActivityCreated or before a later restart.
        this.loggerIds = loggerIds;
        return this;
    }
    
    /**
     * Specifies if storing the readout settings before sync is skipped.
     * 
     * @param readOnly true to skip storing the readout settings
     */
    public DriveByFragment setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    /**
     * Specifies if the sync should be forced.
     * @param forceSync true to force sync
     */
    public DriveByFragment setForceSync(boolean forceSync) {
        this.forceSync = forceSync;
        return this;
    }

    /**
     * Selects a newly found logger and marks it on the map.
     * 
     * @param loggerNumber of the new logger
     */
    public void onLoggerFound(final int loggerNumber) {
        // Scanner callbacks can arrive while the fragment is not added; it returns then, since the
        // steps below need the Activity and the map.
        if (!isAdded()) 
            return;

        LoggerAccess service = SelectionModel.getInstance().getLoggerDeploymentRepository();
        if (service == null) {
            logger.warn("Deployment service is null");
            return;
        }
        
        @SuppressWarnings("unchecked")
        final LoggerDeployment2<Date, ?> deployment = (LoggerDeployment2<Date, ?>) service
                .findCurrentDeploymentForProjectAndSerialNo(SelectionModel.getInstance().getProjectId(), loggerNumber);
       
        // A logger with no current deployment in this project is only logged, so it gets no
        // selection and no marker.
        if (deployment == null) {
            logger.warn("Synchronizing undeployed logger {} in driveby", loggerNumber);
            return;
        }

        // select deployment unless it is undeployed/unknown
        SelectionModel.getInstance().selectDeployment(deployment, null);
        onUpdate();
        showLoggerMarker(deployment, ZonescanResources.DrawableIds.dot_purple_med);
    }

    private void showLoggerMarker(final LoggerDeployment2<Date, ?> deployment, int drawableResource) {
		// The marker is looked up as a LOGGER element at the deployment's coordinate; if none is
		// found or it is not a MarkerOverlay, nothing changes.
		LatLong ll = LatLongUtils2.toLatLong(deployment.getCoord());
		Layer layer = getMapController().findOverlay(MapElement.LOGGER, ll);
		if (layer instanceof MarkerOverlay) {
			logger.info("Found logger marker");
			MarkerOverlay marker = (MarkerOverlay) layer;
			// The new icon shows only after the refresh call.
			marker.getItem().setIconResource(drawableResource);
			marker.refresh();
		}
    }
    
    /**
     * Saves the measurement
     */
    private void storeMeasurement(SoundSignal2<Date, Date> measurement) {
		// Records the correlation date of the measurement under the selected project.
		SelectionModel.getInstance().getMeasurementSeriesRepository()
				.recordCorrelationDate(SelectionModel.getInstance().getProjectId(), measurement);
    }

    /**
     * Logs that a logger was not found.
     */
	public void onLoggerNotFound(final int loggerNumber) {
		logger.warn("Logger not found during Drive-By");
	}

	/**
	 * Passes the list of found loggers to the Activity
	 * 
	 * @param loggerNumberCollection
	 *            the list of found loggers
	 */
	@Override
	public void onLoggersFound(Set<Integer> loggerNumberCollection) {

		// The listener is null after onDetach, so results reported later are dropped.
		if (listener != null) {
			listener.onLoggersSelected(loggerNumberCollection);
		}
	}

	/**
	 * PROGRESS events from onProgressStatus end here and have no effect.
	 */
	public void onProgressUpdate(int nr) {
	}

	/**
	 * Informs the Activity about the status of a wake-up attempt.
	 * 
	 * @param wakeup
	 *            the wake-up status (in percent)
	 */
	@Override
	public void onProgress(int wakeup) {
		// A value of -1 is skipped; otherwise the message is the Waking_up string, a space, the
		// value and "%", e.g. 40 gives the string followed by " 40%".
		if (listener != null && wakeup != -1) {
			String message = getActivity().getResources().getString(
					ZonescanResources.StringIds.Waking_up)
					+ " " + wakeup + "%";
			listener.onStatusMessage(message);
		}
	}
	
	/**
	 * Stores the measurement of a synced logger and updates its marker.
	 */
    @Override
    public void onDeviceNumber(final int loggerNumber) {
        if (!isAdded()) 
            return;
        
        LoggerAccess service = SelectionModel.getInstance().getLoggerDeploymentRepository();
        if (service == null) {
            logger.warn("Deployment service is null");
            return;
        }
        
        @SuppressWarnings("unchecked")
        final LoggerDeployment2<Date, ?> deployment = (LoggerDeployment2<Date, ?>) service
                .findCurrentDeploymentForProjectAndSerialNo(SelectionModel.getInstance().getProjectId(), loggerNumber);
       
        if (deployment == null) {
            logger.warn("Synchronizing undeployed logger {} in driveby", loggerNumber);
            return;
        }

        // This uses the newest measurement of the deployment, not one at the selected date.
        final SoundSignal2<Date, Date> result = 
                SelectionModel.getInstance().getMeasurementSeriesRepository()
                        .findLatestMeasurement(deployment.getId());

        // Use a default marker if the measurement is missing.
        int markerResource = ZonescanResources.DrawableIds.dot_purple_med;
        // Three outcomes: a measurement with leak scoring, a measurement without it, or no
        // measurement; each clears the selection and recolors the marker.
        if (result != null){
            storeMeasurement(result);

            // The low_freq_peaks and electrical_mains_freqs preferences and the project row
            // configure the task; the marker is recolored from the signal the task reports, not
            // from the stored measurement.
            if (this.leakScoreEnabled) {
                boolean lowFreqPeaks = AppSettings.getBooleanPreference(getActivity(), "low_freq_peaks");
                String mainsFreqs = AppSettings.getStringPreference(getActivity(), "electrical_mains_freqs");
                Project project = SelectionModel.getDatabaseManager().getDb().getProjectDao().queryForId(SelectionModel.getInstance().getProjectId());
                LeakScoreTask task = new LeakScoreTask<>(project, result.getId(), lowFreqPeaks, mainsFreqs);

                task.getListeners().add(new LeakScoreListener() {
                    
                    @Override
                    public void onMeasurement(SoundSignal2<?, ?> signal2) {
                        // clear the selection
                        SelectionModel.getInstance().selectDeployment((Deployment)null, (LoggerMeasurement)null);
                        onUpdate();
                        // The dot resource depends on the leak score, whether the signal has sound
                        // data, and the current map zoom ratio.
                        int markerResource = MapStorage.getDotMarkerResource(getActivity(), AppSettings.getLeakScore(signal2), AppSettings.hasSoundSignal(signal2), getMapController().getZoomRatio());
                        showLoggerMarker(deployment, markerResource);
                    }
                    
                    @Override
                    public void onError(String message) {
                    }
                });

                // The task is run directly by calling run, and its listener does the selection
                // clearing and marker update.
                task.run();
            }
            else {
                // Without leak scoring the marker uses whatever leak score the stored measurement
                // already has.
                logger.info("Leak score not calculated for the logger " + loggerNumber);
                // clear the selection
                SelectionModel.getInstance().selectDeployment((Deployment)null, (LoggerMeasurement)null);
                onUpdate();
                markerResource = MapStorage.getDotMarkerResource(getActivity(), AppSettings.getLeakScore(result), AppSettings.hasSoundSignal(result), getMapController().getZoomRatio());
                showLoggerMarker(deployment, markerResource);                
            }
        }
        else {
            // Without a measurement the logger keeps the default purple dot.
            logger.info("Measurement not available for logger " + loggerNumber);
            // clear the selection
            SelectionModel.getInstance().selectDeployment((Deployment)null, (LoggerMeasurement)null);
            onUpdate();
            showLoggerMarker(deployment, markerResource);
		}
    }

	@Override
	public void onProgressStatus(ClientEvent event, int itemsCount) {
		// For FOUND and FAILURE the itemsCount argument carries the logger number; other event
		// values are not handled.
		switch (event) {
			case PROGRESS:
				onProgressUpdate(itemsCount);
				break;
			case FOUND:
				onLoggerFound(itemsCount);
				break;
			case FAILURE:
				onLoggerNotFound(itemsCount);
				break;
		}
	}

	@Override
	public void onLinkChanged(String message) {
		// Link change messages are passed on as status messages.
		if (listener != null) {
			listener.onStatusMessage(message);
		}
	}

	@Override
	public void onMeasurement(int primaryId, double measurement) {
	}
	
    @Override
    public void onDataReceived(Deployment deployment, LoggerMeasurement lastRequestValue,
            SignalCorrelation lastCorrelation) {
        // After the base handling, the Select action is fired again for tapLayer when a layer
        // select listener exists and contextMenuEnabled is set.
        super.onDataReceived(deployment, lastRequestValue, lastCorrelation);
        
        if (getLayerSelectListener() != null && contextMenuEnabled)
            getLayerSelectListener().onLayerSelected(tapLayer, ZonescanResources.IdRes.Select);
    }

    @Override
    public void onPause() {
        super.onPause();
		// Stops the sync and sets the flag that tells onResume to start it again.
		deviceScanner.getSync().stopSynchronization();
		syncPaused = true;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only after a pause by onPause; the first resume after onActivityCreated is
        // skipped because the sync was already started there.
        if (syncPaused) {
            syncPaused = false;
            configureZoomLimits();
        }
    }
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The sync is released with the view, while the scanner itself is released in onDestroy,
		// matching its creation in onCreate.
		deviceScanner.releaseSync();
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        deviceScanner.release();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks after detaching no longer reach the Activity.
        listener = null;
    }

    /**
     * Link status events and values are ignored here.
     */
    @Override
    public void onLinkStatus(ClientEvent event, LinkStateEvent linkEvent) {
    }

    @Override
    public void onLinkStatusValue(String andCode, int total) {
    }
}
