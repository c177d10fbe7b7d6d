/*
 * Correlates the sound-signal pairs of two logger deployments in the background through a
 * CorrelationRunner and, unless correlationsOnly is set, then computes leak scores for the
 * measurements behind those signals. onPreExecute remembers the selected correlation's deployments
 * and first-signal start time and clears the selection. calculateCorrelations finds the pairs,
 * starts the runner and polls every 500 ms until the listener callbacks have raised the completion
 * counters to the expected totals. The callbacks are synchronized and each raises a counter that
 * the polling loop reads. finishTask shows the last abort message, if any, and re-selects the
 * recalculated correlation that matches the remembered day and start time.
 */
package eu.alvavan.common.android.model.calculation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import eu.alvavan.common.android.model.R;
import eu.alvavan.common.android.model.calc.PipeSettings;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.correlation2.CorrelationListener;
import eu.alvavan.common.correlation2.CorrelationSettings;
import eu.alvavan.common.leak.spectrum.LeakScoreListener;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.datetime.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CorrelationCalculationTask extends CalculationTask implements CorrelationListener, LeakScoreListener {

    /**
     * When true, the leak-score phase is skipped and the shorter title is used.
     */
    private boolean correlationsOnly;

    /**
     * Built once in the constructor with this task as both correlation and leak-score listener, so
     * every runner callback lands in the methods below.
     */
    private final CorrelationRunner runner;

    public CorrelationCalculationTask(final Context context, boolean correlationsOnly) {
        super(context);
        this.correlationsOnly = correlationsOnly;
        CalculationTask.TaskTitle title = new CalculationTask.TaskTitle(getContext())
                .setText(this.correlationsOnly ? R.string.Correlation_Calculation : R.string.Calculate_Correlations_LeakScores);
        setTitle(title);
        CorrelationSettings settings = new CorrelationSettings(SelectionModel.getInstance().getDataRepository())
                .setManualMode(true)
                .setPipe(PipeSettings.createCorrelation(context));
        this.runner = new CorrelationRunner(context, settings, this, this);
    }

    @Override
    public AsyncTask setProgressListener(ProgressListener progressListener) {
        return super.setProgressListener(progressListener);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // execute must be given the two deployment ids as Integers; a non-Integer element makes
        // this copy throw ArrayStoreException, and that happens before the try block in
        // calculateCorrelations.
        return calculateCorrelations(Arrays.copyOf(params, params.length, Integer[].class));
    }

    @Override
    protected void onPostExecute(Object aBoolean) {
        // Receives false for bad input or when no signals were found, and null otherwise,
        // including when an exception was stored.
        finishTask((Boolean) aBoolean);
    }

    /**
     * These three fields are set only in onPreExecute, and only when a correlation is selected;
     * while any of them is null, finishTask skips re-selection.
     */
    private Integer deploymentId1;
    private Integer deploymentId2;
    private Date measurementStart;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        SignalCorrelation correlation = SelectionModel.getInstance().getCorrelation();
        if (correlation != null) {
            this.deploymentId1 = correlation.getLoggerDeploymentId1();
            this.deploymentId2 = correlation.getLoggerDeploymentId2();

            // The selection is cleared before the run because queryCorrelationIndices may delete
            // the correlations between these deployments; finishTask selects the replacement
            // afterwards.
            SelectionModel.getInstance().selectCorrelation((SignalCorrelation) null);

            // Reloads the correlation row from the database before its first sound signal is read.
            SelectionModel.getDatabaseManager().getDb()
                    .getCorrelationDao().refresh((Correlation) correlation);

            SoundSignal signal = (SoundSignal) correlation.getSoundSignal1();
            SelectionModel.getDatabaseManager().getDb()
                    .getSoundSignalDao().refresh(signal);
            // The start time identifies the recalculated correlation later, in finishTask.
            this.measurementStart = signal.getMeasStartTime();
        }
    }

    /**
     * Finds the indices of the sound signals of two deployments that are to be correlated
     * (two-dimensional array of IDs).
     *
     * @param deploymentId1 first device id.
     * @param deploymentId2 second device id.
     * @return Indices
     */
    public int[][] findCorrelationIndices(int deploymentId1, int deploymentId2){
        return queryCorrelationIndices(deploymentId1, deploymentId2);
    }

    private int[][] queryCorrelationIndices(int deploymentId1, int deploymentId2){
        // The signals of the correlations replaced, else the signals the two recorded together.
        int[][] replaced = SelectionModel.getInstance().getCorrelationRepository().deleteCorrelationsBetweenDeployments(deploymentId1, deploymentId2);
        // A non-null result lists the signals of correlations that were just deleted; only when
        // nothing was returned does the runner pair the signals itself. Row 0 holds the first
        // signals and row 1 the second ones.
        return replaced != null ? replaced : runner.findSignalPairs(deploymentId1, deploymentId2);
    }

    /**
     * Needs a 2 x n array with rows of equal length. Walks the pairs from last to first and adds
     * the measurement id of each signal that is found, with no de-duplication. Example: 3 pairs
     * whose signals are all found give 6 ids, even if some measurements repeat.
     */
    private List<Integer> collectMeasurementIds(int[][] samples) {
        List<Integer> ids = new ArrayList<Integer>();
        StreamAccess<Date, Date, Date> db = SelectionModel.getInstance().getMeasurementSeriesRepository();
        for (int i = samples[0].length-1; 0 <= i; i--) {
            SignalRecording<Date> m1 = db.findSoundSignalById(samples[0][i]);
            if (m1 != null) ids.add(m1.getMeasurementId());
            SignalRecording<Date> m2 = db.findSoundSignalById(samples[1][i]);
            if (m2 != null) ids.add(m2.getMeasurementId());
        }
        return ids;
    }

    /**
     * Perform correlation calculation of the measurements of two given devices.
     *
     * @param deploymentIds ids of the devices to be correlated.
     * @return {@code false} for invalid input or missing sound signals, otherwise {@code null}.
     */
    protected Boolean calculateCorrelations(Integer... deploymentIds) {
        // Any Throwable is stored in exception, and the method then returns null.
        try {
            if (deploymentIds == null || deploymentIds.length != 2) {
                log.error("wrong deploymentIds");
                return false;
            }

            // Retrieve samples to be correlated.
            int[][] samples = findCorrelationIndices(deploymentIds[0], deploymentIds[1]);
            if (samples == null) {
                SelectionModel.getInstance().notifyNameChanged(projectId, "No sound signals found for the deployments");
                log.error("No sound signals found for the deployment Ids " + deploymentIds[0] + " " + deploymentIds[1]);
                return false;
            }

            // Perform correlations.
            final int correlationCount = samples[0].length;
            getProgressListener().setMax(correlationCount);
            publishProgress(0);
            log.info("Started with " + correlationCount + " correlations");
            // There is no timeout. The loop ends only once one onResult or onMessage per pair has
            // been counted, and an interrupt is logged while the wait goes on.
            runner.startCorrelations(deploymentIds[0], deploymentIds[1], samples);
            while (completedCorrelations < correlationCount) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    log.error(e.getMessage());
                }
            }
            log.info("Completed " + completedCorrelations + " correlations");

            if (!correlationsOnly) {
                // The measurement count can exceed the pair count, because each pair contributes
                // up to two ids.
                List<Integer> measurementIds = collectMeasurementIds(samples);
                final int measurementCount = measurementIds.size();
                log.info("Started with " + measurementCount + " measurements");
                getProgressListener().setMax(measurementCount);
                publishProgress(0);
                runner.startMeasurements(measurementIds);

                // Ends only when onMeasurement and onError together have been called
                // measurementCount times.
                while (completedMeasurements < measurementCount) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        log.error(e.getMessage());
                    }
                }
                log.info("Completed " + completedMeasurements + " measurements");
            }
            SelectionModel.getInstance().notifyStatusChanged(projectId);

        } catch (Throwable t) {
            exception = t;
        }

        return null;
    }

    /**
     * Is called in order to indicate that the correlation has completed.
     *
     * @param correlation the correlation (or {@code null}).
     */
    @Override
    public synchronized void onResult(SignalCorrelation correlation) {
        // The pre-increment publishes the new total, so the n-th callback reports n.
        publishProgress(++completedCorrelations);
        if (correlation != null) {
            SelectionModel.getInstance().notifyCounterChanged(projectId, correlation.getId());
        }
    }

    private String errorMessage = null;

    /**
     * Is called when a correlation has been aborted.
     *
     * @param message the reason.
     */
    @Override
    public synchronized void onMessage(String message) {
        // An aborted correlation still counts as completed so that the polling loop can finish.
        // Only the latest message is kept for the dialog.
        publishProgress(++completedCorrelations);
        SelectionModel.getInstance().notifyNameChanged(projectId, message);
        this.errorMessage = message;
    }

    /**
     * Is called when a new leak score calculation has been finished.
     *
     * @param signal the details of the signal.
     */
    @Override
    public synchronized void onMeasurement(SoundSignal2 signal) {
        publishProgress(++completedMeasurements);
        if (signal != null) {
            SelectionModel.getInstance().notifyValueChanged(projectId, signal.getId(), signal.getLeakScore());
        }
    }

    /**
     * Is called in case of an error.
     *
     * @param message the details of the error.
     */
    @Override
    public synchronized void onError(String message) {
        // An error counts as a completed measurement. The message itself is not used.
        publishProgress(++completedMeasurements);
    }

    @Override
    protected void finishTask(Boolean aBoolean) {
        super.finishTask(aBoolean);
        if (errorMessage != null) {
            new AlertDialog.Builder(getContext()).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, CorrelationCalculationTask::dismissDialog).create().show();
        }
        // Re-selection is skipped when nothing was selected at the start, or when the user has
        // switched to another project in the meantime.
        if (deploymentId1 == null || deploymentId2 == null || measurementStart == null
                || SelectionModel.getInstance().getProjectId() != projectId) {
            return;
        }

        List<? extends SignalCorrelation> correlations = SelectionModel.getInstance().getCorrelationRepository()
                .findCorrelationsForDeploymentsGeneric(deploymentId1, deploymentId2, DateUtils.truncateToDay(measurementStart));
        for (SignalCorrelation correlation : correlations) {
            SelectionModel.getDatabaseManager().getDb().getCorrelationDao().refresh((Correlation) correlation);
            SoundSignal signal = (SoundSignal) correlation.getSoundSignal1();
            SelectionModel.getDatabaseManager().getDb().getSoundSignalDao().refresh(signal);
            // Matches when the first signal starts within 4 ms of the remembered start. For
            // example, a 3 ms difference matches. The first match is selected and the method
            // returns.
            if (Math.abs(signal.getMeasStartTime().getTime() - measurementStart.getTime()) < 4) {
                SelectionModel.getInstance().selectCorrelation(correlation);
                log.debug("re-selecting correlation id {}", correlation.getId());
                return;
            }
        }
    }

    /**
     * A no-op handler, because an AlertDialog button already dismisses its dialog when clicked.
     */
    private static void dismissDialog(final DialogInterface dialog, final int id) {
        // do nothing
    }

}
