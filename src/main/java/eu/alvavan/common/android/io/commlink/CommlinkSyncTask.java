/*
 * Runs one logger synchronisation over the commlink service and turns the service's progress
 * messages into listener calls and status texts. A sync starts in one of two ways. startCommlink
 * binds the service, and handleServiceConnected then starts the sync. If the service is already
 * bound, startSyncOverCommlink starts it directly. Incoming messages arrive through
 * dispatchMessage, and onSyncProgress handles them. The fields currentLogger, foundLogger,
 * progressCount and pendingLoggerIds carry state from one progress event to the next. Each sync
 * start refills pendingLoggerIds with the requested ids, and successful logger events remove ids
 * from it, so at the end it holds the loggers that were not reached.
 */
package eu.alvavan.common.android.io.commlink;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Message;

import eu.alvavan.common.android.io.R2;
import eu.alvavan.common.android.io.bluetooth.BluetoothException;
import eu.alvavan.common.android.io.bluetooth.BluetoothQuery;
import eu.alvavan.common.android.io.bluetooth.CommlinkService;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.commlink.DeviceEvent;
import eu.alvavan.common.commlink.LoggerEventType;
import eu.alvavan.common.commlink.ProgressEvent;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CommlinkSyncTask extends CommlinkClient {

    /**
     * Requested logger ids. The WAKEUP event reads the first entry, and searchingLabel reads the
     * length, so both need this set and non-empty.
     */
    private int[] loggerIds;
    private boolean programming;
    private boolean searchOnly;
    private CommlinkCommand mode;
    private Set<Integer> pendingLoggerIds = new HashSet<>();
    /**
     * Holds -1 when idle, -2 during a reachable search, and otherwise the logger the search is
     * currently after. LOGGER_FINISHED compares it with foundLogger.
     */
    private int currentLogger = -1;
    private int lastLogger = -1;
    private int foundLogger = -1;
    /**
     * Counts SEARCHSPECIFIC events since the last start and feeds the "n/total" suffix.
     */
    private int progressCount = 0;

    public CommlinkSyncTask(CommlinkCommand mode, Context context, ServiceListener listener) {
        super(context, listener);
        this.mode = mode;
    }

    void setLoggerIds(int[] loggerIds) {
        this.loggerIds = loggerIds;
    }

    int[] getLoggerIds() {
        return loggerIds;
    }

    /** The loggers of the last sync not yet reached; at its end, the ones not reached. */
    Set<Integer> getPendingLoggerIds() {
        return pendingLoggerIds;
    }

    public void setProgramming(boolean programming) {
        this.programming = programming;
    }

    void setSearchOnly(boolean searchOnly) {
        this.searchOnly = searchOnly;
    }

    CommlinkCommand getMode() {
        return mode;
    }

    public void startCommlink() {
        startAndBind(CommlinkService.class);
    }

    @Override
    protected void handleServiceConnected(ComponentName className, IBinder service) {
        log.info("onServiceConnected");
        setService(((CommlinkService.LocalBinder) service).getService());

        if (getService() != null) {
            getService().addMessenger((replyMessenger != null) ? replyMessenger : messenger);
        }

        String pattern = LoggerUtils.loadLinkPattern(getContext());

        if (pattern == null) {
            log.error("no commLinkPattern found");
            return;
        }
        String commLinkPattern = LoggerUtils.buildLinkPattern(getContext(), pattern);

        switch (mode) {
            case LIST:
            case REACHABLE:
                startSyncOverCommlink(SelectionModel.getInstance().getProjectId(), mode, loggerIds, commLinkPattern,
                        programming, searchOnly);
                break;
            case CONNECT_COMMLINK:
                connectLink();
                break;
        }
    }

    /**
     * Does nothing when no service is bound. Pending ids and the progress counter are reset before
     * startSync, so the events of the new run count against this run's loggers. A
     * BluetoothException is logged and not rethrown.
     */
    void startSyncOverCommlink(int projectId, CommlinkCommand mode, int[] loggerIds, String commLinkPattern,
                               boolean programming, boolean searchOnly) {
        if (getService() != null) {
            try {
                this.mode = mode;
                this.loggerIds = loggerIds;
                setPendingLoggers(loggerIds);
                progressCount = 0;
                getService().startSync(projectId, toLibraryMode(this.mode), loggerIds, commLinkPattern, programming, searchOnly);

                log.info("started synchronization mode {} over commlink {} for only program {}", this.mode, commLinkPattern, programming);
            } catch (BluetoothException e) {
                log.error(e.toString());
            }
        }
    }

    /**
     * READINGSOUNDSIGNAL events are not logged, but every event type still needs a listener.
     * Without one, the event is dropped after logging.
     */
    private void onSyncProgress(ProgressEvent progressEvent) {
        final LoggerEventType type = progressEvent.getType();
        if (type != LoggerEventType.READINGSOUNDSIGNAL)
            log.info("SyncProgress " + type + " result " + progressEvent.getResult());
        if (listener == null) {
            log.info("Sync listener is null ");
            return;
        }
        switch (type) {
            case WAKEUP:
                getListener().onProgressStatus(ClientEvent.WAKEUP, loggerIds[0]);
                getListener().onProgress(progressEvent.getTotal());
                break;
            case SEARCHREACHABLE:
                // Resets currentLogger to -2 below, so a later LOGGER_FINISHED counts as matched
                // whatever logger it reports.
                getListener().onLinkChanged(resolveString(R2.String.Searching_logger) + " " + searchingLabel());
                currentLogger = -2;
                break;
            case SEARCHSPECIFIC:
                progressCount++;
                currentLogger = progressEvent.getCurrent();
                getListener().onProgressStatus(mapProgressState(progressEvent, ClientEvent.PROGRESS), progressEvent.getCurrent());
                getListener().onLinkChanged(resolveString(R2.String.Searching_logger) + " " + progressEvent.getCurrent() + progressSuffix());
                break;
            case FOUND:
                getListener().onProgressStatus(mapProgressState(progressEvent, ClientEvent.FOUND), progressEvent.getCurrent());

                foundLogger = progressEvent.getCurrent();
                String result = resolveString(R2.String.found) + " " + progressEvent.getCurrent();

                if (progressEvent.getTotal() >= 0) {
                    result = resolveString(R2.String.found) + " " + progressEvent.getCurrent() + " (" + progressEvent.getTotal() + ")";
                }
                getListener().onLinkChanged(result);
                break;
            case READING_HISTOGRAM:
                getListener().onLinkChanged(resolveString(R2.String.Reading_Histogram) + " " + progressEvent.getTotal() + "/" + progressEvent.getStep());
                break;
            case READINGSOUNDSIGNAL:
                getListener().onLinkStatusValue(progressEvent.getTotal() + "%", progressEvent.getCurrent());
                getListener().onLinkChanged(resolveString(R2.String.Reading_Correlation) + " " + progressEvent.getTotal() + "%");
                break;
            case LOGGER_FINISHED:
                // A finish counts only in a reachable search, or when the logger that was found is
                // the one being searched for. Any other finish is reported as not found and as a
                // failure.
                if (currentLogger == -2 || ((foundLogger >= 0) && (currentLogger == foundLogger))) {

                    if (progressEvent.getResult() == ProgressEvent.SyncResult.SUCCESSFUL) {
                        // Only a successful read removes the found id from pendingLoggerIds.
                        // Unsuccessful reads stay pending and are reported as not reached at
                        // SYNC_FINISHED.
                        pendingLoggerIds.remove(foundLogger);
                        getListener().onLinkChanged(resolveString(R2.String.Logger) + " " + progressEvent.getCurrent() + " " + resolveString(R2.String.read));
                    } else {
                        getListener().onLinkChanged(resolveString(R2.String.Logger) + " " + progressEvent.getCurrent() + " " + resolveString(R2.String.not_read));
                    }
                    getListener().onProgressStatus(mapProgressState(progressEvent, ClientEvent.SUCCESS), progressEvent.getCurrent());

                } else {
                    getListener().onProgressStatus(mapProgressState(progressEvent, ClientEvent.FAILURE), progressEvent.getCurrent());
                    getListener().onLinkChanged(resolveString(R2.String.Logger) + " " + progressEvent.getCurrent() + resolveString(R2.String.not_found));
                }
                // Keeps the -2 marker so that later finishes in the same reachable search still
                // match. A specific search goes back to idle.
                if (currentLogger != -2) currentLogger = -1;
                foundLogger = -1;
                break;
            case DATA_AVAILABLE:
                syncMeasurementStart(progressEvent.getCurrent());
                log.info("DATA_AVAILABLE for logger " + progressEvent.getCurrent());
                getListener().onDeviceNumber(progressEvent.getCurrent());
                break;
            case SYNC_FINISHED:
                log.info("SYNC Finished");
                // Stores the still-pending ids as a project property before the listener receives
                // the same set.
                reportUnreachedLoggers();
                getListener().onLoggersFound(pendingLoggerIds);
                getListener().onLinkChanged(programming ? resolveString(R2.String.Programming_loggers_finished): resolveString(R2.String.Reading_loggers_finished));
                currentLogger = -1;
                foundLogger = -1;
                break;
            case WAITING_FOR_PREVIOUS_SYNC_TO_END:
                getListener().onLinkChanged(resolveString(R2.String.Preparing_Sync));
                break;
            default:
                break;
        }
    }

    public void reportUnreachedLoggers() {
        // Joins the pending ids into one value under the "loggerIds.not.reached" project property.
        // When every logger was reached, the value comes from an empty set.
        if (pendingLoggerIds != null) {
            String notReached = LoggerUtils.joinIdSet(pendingLoggerIds);
            SelectionModel.getInstance().setProjectProperty("loggerIds.not.reached", notReached);
        }
    }

    private ServiceListener getListener() {
        return (ServiceListener) listener;
    }

    /**
     * Takes the current deployment of this serial number in the selected project, and falls back
     * to the latest one. It stops if neither exists or the deployment has no measurement. The
     * model's measurement start moves only forward: an unset start, or an older one than the
     * logger's latest measurement, is replaced.
     */
    private void syncMeasurementStart(int deviceNumber) {
        LoggerDeployment2 ld = (LoggerDeployment2) SelectionModel.getInstance().getLoggerDeploymentRepository().findCurrentDeploymentForProjectAndSerialNo(SelectionModel.getInstance().getProjectId(), deviceNumber);
        if (ld == null) {
            ld = SelectionModel.getInstance().getLoggerDeploymentRepository().findLatestDeploymentForProjectAndSerialNo(SelectionModel.getInstance().getProjectId(), deviceNumber);
            if (ld == null) return;
        }

        SoundSignal2<Date, ?> last = (SoundSignal2<Date, ?>) SelectionModel.getInstance().getMeasurementSeriesRepository().findLatestMeasurement(ld.getId());
        if (last == null) return;
        Date measStart = SelectionModel.getInstance().getMeasStartTime();
        if (measStart == null || last.getMeasStartTime().after(measStart)) {
            log.info("setting new time to CL" + last.getMeasStartTime());
            SelectionModel.getInstance().updateMeasStartTime(last.getMeasStartTime());
        }
    }

    /**
     * ERROR_WHILE_SYNCHRONIZING and NOT_FOUND always give FAILURE. IN_PROGRESS and SUCCESSFUL keep
     * the event the caller passed in, and any other result gives PROGRESS. For example, a
     * LOGGER_FINISHED with NOT_FOUND in the matched branch reports FAILURE instead of SUCCESS.
     */
    private ClientEvent mapProgressState(ProgressEvent progressEvent, ClientEvent partial) {
        ClientEvent state = partial;
        switch (progressEvent.getResult()) {
            case ERROR_WHILE_SYNCHRONIZING:
            case NOT_FOUND:
                state = ClientEvent.FAILURE;
                break;
            case IN_PROGRESS:
            case SUCCESSFUL:
                break;
            default:
                state = ClientEvent.PROGRESS;
        }
        return state;
    }

    boolean canStopSync() {
        // True only while a service is bound, its link is up and a sync is running.
        return (getService() != null && !getService().isDisconnected() && getService().isSyncActive());
    }

    private String progressSuffix() {
        // For example, the second SEARCHSPECIFIC event of a 5-logger run gives " (2/5)". It gives
        // an empty string when no ids are set.
        String result = "";
        if (loggerIds != null) {
            result = " (" + progressCount + "/" + loggerIds.length + ")";
        }
        return result;
    }

    private String searchingLabel() {
        // Gives the position of the next logger to search. With 5 requested and 3 still pending it
        // gives "3/5", and with none pending it gives "5/5".
        return pendingLoggerIds.isEmpty() ? loggerIds.length + "/" + loggerIds.length : (loggerIds.length - pendingLoggerIds.size() + 1) + "/" + loggerIds.length;
    }

    private void setPendingLoggers(int[] loggerIds) {
        pendingLoggerIds.clear();
        for (int logger : loggerIds) {
            pendingLoggerIds.add(logger);
        }
    }

    private String resolveString(int resource) {
         return getContext().getResources().getString(resource);
    }


    @Override
    protected void dispatchMessage(Message msg) {
        // Three message codes go to this class's handlers. Every other code goes to the parent
        // class.
        switch (msg.what) {
            case 7:
                handleLoggerData((DeviceEvent)msg.obj);
                break;
            case 3:
                onSyncProgress((ProgressEvent) msg.obj);
                break;
            case 1:
                handleLinkStatus(msg);
                break;

            default:
                super.dispatchMessage(msg);
        }
    }

    public void stopSynchronization() {
        // Asks the service to finish its pending updates. Nothing happens when no service is
        // bound.
        if (getService() != null) {
            getService().finishPendingUpdates();
            log.info("Synchronization stopped");
        }
    }

    private BluetoothQuery toLibraryMode(CommlinkCommand mode) {
        // Only LIST and REACHABLE have a library query. Every other mode maps to null.
        switch (mode) {
            case LIST:
                return BluetoothQuery.LIST;
            case REACHABLE:
                return BluetoothQuery.REACHABLE;
            default:
                return null;
        }
    }

}
