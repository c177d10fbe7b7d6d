/*
 * Shows a table of loggers while a SyncHandler either programs them or reads them out, and updates
 * each row as the handler reports back. The chained setters configure the fragment before its
 * lifecycle runs. onActivityCreated then hands those values to the handler, starts the sync and
 * fills one placeholder row per logger. The handler calls back through ServiceListener, and each
 * callback builds a row map with buildLoggerRow and swaps it into the shared rows list, matched by
 * its "loggerNumber" entry. In read-out mode, onDeviceNumber looks up the logger's deployment and
 * latest measurement, and on Zonescan Smart it computes a leak score. Status text and sets of
 * loggers go to the hosting activity through LoggerTableListener.
 */
package eu.alvavan.common.android.zonescan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import eu.alvavan.common.android.io.commlink.ClientEvent;
import eu.alvavan.common.android.io.commlink.ServiceListener;
import eu.alvavan.common.android.io.commlink.SyncHandler;
import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.adapters.LoggerTableAdapter;
import eu.alvavan.common.commlink.LinkStateEvent;
import eu.alvavan.common.leak.spectrum.LeakScoreListener;
import eu.alvavan.common.leak.spectrum.LeakScoreTask;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class LoggerTableFragment extends AbstractLoggerListFragment implements ServiceListener {

    /**
     * Program number passed to scheduleSync; it is read only when onlyProgram is set and sleep
     * mode is off.
     */
    private int programNumber;
    /**
     * Selects the mode: true programs the loggers, false reads them out. It drives the table
     * headers, the settings handed to the handler and the sync call.
     */
    private boolean onlyProgram;
    /**
     * Loggers to sync and show. When null, the table starts empty and rows appear only as
     * callbacks add them.
     */
    private int[] loggerNumbers;
    private boolean quickMeasurement;
    private boolean loggerSleepMode;

    private SyncHandler syncTable;

    /**
     * Set in onCreateView from the app name. onDeviceNumber reads it to decide whether to run a
     * leak score task.
     */
    private boolean zonescanSmart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is built here so it exists before onActivityCreated configures it and before
        // onPause stops it.
        syncTable = new SyncHandler(getActivity(), this);

        // The flags are already set here, so the setters have to be called before the fragment is
        // added.
        logger.info("SyncTable started with onlyProgram "+onlyProgram +", isQuickMeasurement " + quickMeasurement +
                ", isLoggerSleepMode " + loggerSleepMode);
    }

    /**
     * Sets the quick measurement flag that is passed to the sync handler.
     *
     * @param isQuickMeasurement The quick measurement flag
     * @return This fragment
     */
    public LoggerTableFragment setQuickMeasurement(boolean isQuickMeasurement) {
        this.quickMeasurement = isQuickMeasurement;
        return this;
    }

    /**
     * Sets the logger sleep mode. In program mode the sync settings are cleared
     * instead of scheduling a program.
     *
     * @param isLoggerSleepMode Enables sleep mode
     * @return This fragment
     */
    public LoggerTableFragment setLoggerSleepMode(boolean isLoggerSleepMode) {
        this.loggerSleepMode = isLoggerSleepMode;
        return this;
    }

    /**
     * Sets the program number used when programming the loggers.
     *
     * @param program The program number
     * @return This fragment
     */
    public LoggerTableFragment setProgramNumber(int program) {
        this.programNumber = program;
        return this;
    }

    /**
     * Sets whether the loggers are programmed instead of read out.
     *
     * @param onlyProgram If <code>true</code> the loggers are programmed.
     * @return This fragment
     */
    public LoggerTableFragment setOnlyProgram(boolean onlyProgram) {
        this.onlyProgram = onlyProgram;
        return this;
    }

    /**
     * Sets the loggers that are synced and shown in the table.
     *
     * @param loggers The logger numbers
     * @return This fragment
     */
    public LoggerTableFragment setLoggerNumbers(int[] loggers) {
        this.loggerNumbers = loggers;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity has to implement LoggerTableListener. Any other activity fails at
        // attach time with a ClassCastException.
        try {
            listener = (LoggerTableListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Exposes the handler so the host can reach it directly.
     */
    public SyncHandler getSyncTable() {
        return syncTable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showMessage(ZonescanResources.StringIds.Read_Loggers);

        View view = inflater.inflate(ZonescanResources.LayoutIds.logger_table_layout,container, false);

        // The adapter has to exist before the branches below call setHideTime or setHideScore on
        // it.
        correlationData = new LoggerTableAdapter(getActivity(), rows, true);

        // In program mode the score column becomes a status column, and the time column is hidden
        // in both the header and the adapter.
        if(onlyProgram){
            showMessage(ZonescanResources.StringIds.Program_Loggers);
            final TextView scoreHeader = (TextView)view.findViewById(ZonescanResources.IdRes.leakScoreHeader);
            scoreHeader.setText(ZonescanResources.StringIds.Status);
            ((TextView) view.findViewById(ZonescanResources.IdRes.timeHeader)).setVisibility(View.GONE);

            correlationData.setHideTime(true);
        }

        // Multiscan hides the leak score column, but only when reading out, since program mode
        // already reuses that column for status.
        if(!onlyProgram && AppUtils.matchesAppName(getActivity(), AppUtils.ScanMode.MULTISCAN)){

            ((TextView) view.findViewById(ZonescanResources.IdRes.leakScoreHeader)).setVisibility(View.GONE);

            correlationData.setHideScore(true);

        }

        listView = (ListView)view.findViewById(ZonescanResources.IdRes.lvLoggers);
        listView.setAdapter(correlationData);

        zonescanSmart = AppUtils.matchesAppName(getActivity(), AppUtils.ScanMode.ZONESCAN_SMART);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // On Zonescan Smart and Multiscan, the project's saved readout settings are loaded into
        // the handler before any scheduling or storing below.
        if(AppUtils.matchesAppName(getActivity(), AppUtils.ScanMode.ZONESCAN_SMART, AppUtils.ScanMode.MULTISCAN)){
            SyncSettings settings = new SyncSettings();
            settings.load(SelectionModel.getInstance().getProjectId());
            syncTable.setReadoutSettings(settings);
        }

        // Program mode either clears the settings (sleep mode) or schedules the given program for
        // the loggers. Read-out mode only stores which loggers to read.
        if(onlyProgram){
            if(loggerSleepMode){
                syncTable.clearSettings();
            } else {
                syncTable.scheduleSync(programNumber, true, loggerNumbers, quickMeasurement);
            }
        } else {
            syncTable.storeReadoutSettings(loggerNumbers, quickMeasurement);
        }

        // Runs after the handler has been configured, because startSync begins the sync straight
        // away.
        startSync();

    }

    private void startSync() {
        // Starts the sync and then prefills the table, so rows exist for later callbacks to
        // replace in place.
        syncTable.startSync(onlyProgram, false, loggerNumbers);
        populateLoggerList();
    }

    /**
     * Syncs the loggers specified in the list.
     *
     * @param loggers The loggers to sync.
     */
    public void syncLoggers(int[] loggers) {
        // Syncs the given loggers without rebuilding the table. Loggers with no row are appended
        // as their callbacks arrive, through updateLoggerRow.
        syncTable.startSync(onlyProgram, false, loggers);
    }

    private void populateLoggerList() {
        // Clears any earlier rows, so a second call does not duplicate entries.
        rows.clear();

        if (loggerNumbers == null) {
            return;
        }

        for (int logger : loggerNumbers) {
            HashMap<String, String> row = buildLoggerRow(logger, null, null);
            rows.add(row);
        }

        correlationData.notifyDataSetChanged();
    }

    /**
     * Marks the logger as found, selects its row and sets the purple dot.
     */
    public void onLoggerFound(int loggerNumber) {
        // Sync callbacks can arrive after the fragment has been detached, when getResources would
        // throw, so every row callback returns early if isAdded is false.
        if(!isAdded()){
            return;
        }

        final HashMap<String, String> row = buildLoggerRow(loggerNumber, null, null);
        row.put("leakScore",getResources().getString(ZonescanResources.StringIds.found));
        row.put("loggerFound",Boolean.toString(true));
        row.put("loggerImage",String.valueOf(ZonescanResources.DrawableIds.dot_purple_lrg));
        updateLoggerRow(row, loggerNumber, true);
    }

    /**
     * Marks the row "Programmed" with a blue dot and selects it.
     */
    public void onLoggerProgrammed(int loggerNumber) {

        if(!isAdded())
            return;

        final HashMap<String, String> row = buildLoggerRow(loggerNumber, null, null);
        row.put("leakScore",getResources().getString(ZonescanResources.StringIds.Programmed));
        row.put("loggerImage",String.valueOf(ZonescanResources.DrawableIds.dot_blue_lrg));
        updateLoggerRow(row, loggerNumber, true);
    }

    /**
     * Records the measurement's period against the currently selected project.
     */
    private void storeMeasurementPeriod(SoundSignal2<Date, Date> measurement) {
        SelectionModel.getInstance().getMeasurementSeriesRepository().recordCorrelationDate(SelectionModel.getInstance().getProjectId(), measurement);
    }

    /**
     * Marks the row "not found" without selecting it, and keeps the purple dot.
     */
    public void onLoggerNotFound(int loggerNumber) {

        if(!isAdded())
            return;

        final HashMap<String, String> row = buildLoggerRow(loggerNumber, null, null);
        row.put("leakScore",getResources().getString(ZonescanResources.StringIds.not_found));
        row.put("loggerFound",Boolean.toString(false));
        row.put("loggerImage",String.valueOf(ZonescanResources.DrawableIds.dot_purple_lrg));
        updateLoggerRow(row, loggerNumber, false);
    }

    /**
     * Unlike updateLoggerRow, this never appends. A logger with no row is ignored. Otherwise its
     * row is reset, scrolled into view and selected.
     */
    public void onLoggerProgress(int loggerNumber) {

        if(!isAdded())
            return;

        final HashMap<String, String> row = buildLoggerRow(loggerNumber, null, null);
        row.put("loggerImage",String.valueOf(ZonescanResources.DrawableIds.dot_purple_lrg));

        final int position = findLoggerRow(loggerNumber);
        if (position >= 0) {
            rows.set(position, row);
            listView.smoothScrollToPosition(position);
            correlationData.setSelectedPosition(position);
            correlationData.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the row of an existing logger, or appends the row if the logger has none.
     * selectItem has an effect only in the replace case. The adapter is notified either way.
     */
    protected void updateLoggerRow(HashMap<String, String> row, int loggerNumber, boolean selectItem) {

        final int position = findLoggerRow(loggerNumber);
        if (position >= 0) {
            rows.set(position, row);
            if(selectItem){
                correlationData.setSelectedPosition(position);
            }
        } else {
            rows.add(row);
        }

        correlationData.notifyDataSetChanged();
    }

    /**
     * Linear search on the "loggerNumber" string. For logger 7 it matches the entry "7" and
     * returns that index, or -1 if no row matches.
     */
    private int findLoggerRow(int loggerNumber) {
        final String loggerNumberString = String.valueOf(loggerNumber);
        for (int i = 0; i < rows.size(); ++i) {
            String loggerString = rows.get(i).get("loggerNumber");
            if (loggerString != null && loggerString.equals(loggerNumberString)) {
                return i;
            }
        }
        return -1;
    }

    public void resetLoggerStates() {
        if(!isAdded()){
            return;
        }

        // Sets the adapter's selected position to -2 and redraws the table.
        correlationData.setSelectedPosition(-2);
        correlationData.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view and the handler have separate lifetimes: the sync is released with the view,
        // and the handler itself is released in onDestroy.
        syncTable.releaseSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        syncTable.release();
    }

    @Override
    public void onLoggersFound(Set<Integer> loggers) {

        // Runs when the handler reports its set of loggers. It resets the selection first, then
        // passes the set to the host if one is attached.
        resetLoggerStates();

        if (listener != null) {
            if (onlyProgram) {
                listener.onLoggersSelected(loggers);
            } else {
                listener.onLoggersProgrammed(loggers);
            }
        }

    }

    @Override
    public void onProgress(int id) {

        // An id of -1 sends no message. Otherwise the id is shown as a percentage, so id 40 gives
        // the Waking_up text followed by " 40%".
        if(listener != null && id != -1){
            String message  = getActivity().getResources().getString(ZonescanResources.StringIds.Waking_up);
            listener.onStatusMessage(message+" "+id+"%");
        }

    }

    /**
     * Read-out result for one logger: finds its deployment and latest measurement and fills the
     * row with them.
     */
    @Override
    public void onDeviceNumber(int loggerNumber) {
        if(!isAdded()){
            return;
        }

        // Looks up the current deployment for this logger in the selected project, else its latest
        // one. Without either, the logger gets no row update.
        LoggerDeployment2 deployment = (LoggerDeployment2) SelectionModel.getInstance().getLoggerDeploymentRepository()
                .findCurrentDeploymentForProjectAndSerialNo(SelectionModel.getInstance().getProjectId(), loggerNumber);

        if(deployment == null){
            deployment = SelectionModel.getInstance().getLoggerDeploymentRepository()
                    .findLatestDeploymentForProjectAndSerialNo(SelectionModel.getInstance().getProjectId(), loggerNumber);
            if(deployment == null) {
                logger.error("Logger {} not deployed", loggerNumber);
                return;
            }
        }

        // The latest measurement of the chosen deployment, which is null when the logger has
        // recorded nothing.
        final SoundSignal2<Date, Date> measurement = (SoundSignal2) SelectionModel.getInstance().getMeasurementSeriesRepository()
                .findLatestMeasurement(deployment.getId());

        final HashMap<String, String> row = buildLoggerRow(loggerNumber, measurement, deployment);

        if(measurement != null) {

            // Stored before any scoring, so the period is recorded in both the smart and the plain
            // branch.
            storeMeasurementPeriod(measurement);

            if(zonescanSmart){

                logger.info("Measurement available for logger "+loggerNumber);

                // Two user preferences, low-frequency peaks and mains frequencies, are passed into
                // the leak score computation.
                boolean lowFreqPeaks = AppSettings.getBooleanPreference(
                        getActivity(), "low_freq_peaks");

                final String mainsFreqStr = AppSettings.getStringPreference(
                        getActivity(), "electrical_mains_freqs");

                Project project = SelectionModel.getDatabaseManager().getDb().getProjectDao().queryForId(SelectionModel.getInstance().getProjectId());

                final LeakScoreTask task = new LeakScoreTask<>(
                        project, measurement.getId(),lowFreqPeaks,mainsFreqStr);

                // This copy is needed because deployment is reassigned above, so the anonymous
                // listener cannot capture it directly.
                final LoggerDeployment2 finalDeployment1 = deployment;
                task.getListeners().add(new LeakScoreListener() {
                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onMeasurement(SoundSignal2<?, ?> analyzedMeasurement) {

                        // In this branch the row is shown only through this callback, rebuilt from
                        // the analysed measurement.
                        HashMap<String, String> newRow = buildLoggerRow(loggerNumber, (Measurement)analyzedMeasurement, finalDeployment1);
                        updateLoggerRow(newRow, loggerNumber, false);
                    }

                });
                // run() executes the task on the calling thread, so the listener's onMeasurement
                // fires before this method returns.
                task.run();
            } else {
                logger.info("Leak score not calculated for the logger "+loggerNumber);
                updateLoggerRow(row, loggerNumber, false);

                row.put("leakScore",getResources().
                        getString(ZonescanResources.StringIds.found));
                row.put("loggerImage",String.valueOf(ZonescanResources.DrawableIds.dot_grey_lrg));

            }

        } else {

            logger.info("Measurement not available for logger "+loggerNumber);
            updateLoggerRow(row, loggerNumber, false);

            row.put("leakScore",getResources().
                    getString(ZonescanResources.StringIds.found));
            row.put("loggerImage",String.valueOf(ZonescanResources.DrawableIds.dot_purple_lrg));

        }

    }

    @Override
    public void onMeasurement(int loggerNumber, double value){
    }

    @Override
    public void onProgressStatus(ClientEvent event,int loggerNumber) {

        // Maps handler events to row updates. Events not listed here leave the table unchanged.
        switch (event) {
            case PROGRESS:
                onLoggerProgress(loggerNumber);
                break;
            case FOUND:
                onLoggerFound(loggerNumber);
                break;
            case SUCCESS:
                onLoggerProgrammed(loggerNumber);
                break;
            case FAILURE:
                onLoggerNotFound(loggerNumber);
                break;
        }

    }

    @Override
    public void onLinkStatus(ClientEvent event, LinkStateEvent stateEvent) {
    }

    @Override
    public void onLinkStatusValue(String mode, int value) {
    }

    /**
     * Passes the link mode string to the host as a status message.
     */
    @Override
    public void onLinkChanged(String mode) {
        if(listener != null){
            listener.onStatusMessage(mode);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, which is why every listener call checks for null.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops synchronization whenever the fragment pauses. Nothing in this class restarts it on
        // resume.
        syncTable.getSync().stopSynchronization();
    }

    /**
     * Implemented by the host activity, which receives logger sets and status text from this
     * fragment.
     */
    public interface LoggerTableListener {
        void onLoggersSelected(Set<Integer> loggers);

        void onLoggersProgrammed(Set<Integer> loggers);

        void onStatusMessage(String message);
    }

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private LoggerTableListener listener;

}
