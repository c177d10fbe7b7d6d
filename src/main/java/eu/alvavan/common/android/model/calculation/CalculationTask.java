/*
 * Base for background calculations that start runs on a LeakScoreRunner and then block until the
 * completed counters reach the number of runs started. processCorrelations and processLeakScores
 * run on the background thread. awaitResults polls the counters and sends progress through
 * publishProgress, and onProgressUpdate hands it to the progress listener on the main thread.
 * onPreExecute fixes the listener choice: with none set, it builds a ProgressDialog and wraps it
 * in a listener, so every later call goes through progressListener. finishTask closes the display
 * and logs any stored failure.
 */
package eu.alvavan.common.android.model.calculation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.TextView;

import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.project.Area2;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the calculation tasks: runs the calculation in the background, counts the results
 * reported by the runners and shows the progress, in a progress dialog unless a progress listener
 * is set.
 */
public abstract class CalculationTask extends AsyncTask<Object, Integer, Object> {

    /**
     * Named after the runtime subclass, not CalculationTask.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    /** Project selected when the task was created. */
    protected int projectId;

    /** The failure of the background work, if any. */
    protected Throwable exception;

    /**
     * Written outside the polling loop and read by awaitResults on every poll; volatile so each
     * poll sees the latest value, which is compared against the count of the batch just started.
     */
    protected volatile int completedCorrelations;

    /**
     * Same contract as completedCorrelations, for leak score results.
     */
    protected volatile int completedMeasurements;

    /** Runs the correlations and leak scores of the measurements of a day, see {@link #processCorrelations}. */
    protected LeakScoreRunner leakScoreRunner;

    private final Context context;
    private TaskTitle title;
    private ProgressListener progressListener;
    private ProgressDialog progressDialog;
    /**
     * Set on the background thread by awaitResults and read on the main thread in
     * onProgressUpdate, hence volatile.
     */
    private volatile String message;

    /**
     * Title of the progress shown while the task runs.
     */
    public static class TaskTitle {
        private final Context context;
        private String text;

        public TaskTitle(Context context) {
            this.context = context;
        }

        public TaskTitle setText(int resId) {
            this.text = context.getString(resId);
            return this;
        }

        public String getText() {
            return text;
        }
    }

    protected CalculationTask(Context context) {
        this.context = context;
        // Captured once, so changing the selection while the task runs does not change it.
        this.projectId = SelectionModel.getInstance().getProjectId();
    }

    public Context getContext() {
        return context;
    }

    public void setTitle(TaskTitle title) {
        this.title = title;
    }

    /**
     * Must be called before execute: onPreExecute builds the dialog only when this is still null.
     */
    public AsyncTask setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    protected String getLabel(int resId) {
        return context.getString(resId);
    }

    /**
     * Shows the progress dialog when no progress listener was set.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressListener == null) {
            progressDialog = new ProgressDialog(context);
            TextView titleView = new TextView(context);
            titleView.setPadding(10, 10, 10, 10);
            titleView.setGravity(Gravity.START);
            titleView.setTextSize(20);
            // A null title leaves the title view without text.
            titleView.setText(title != null ? title.getText() : null);
            progressDialog.setCustomTitle(titleView);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressListener = new ProgressListener.AbstractProgressListener() {
                @Override
                public void setMax(int max) {
                    super.setMax(max);
                    progressDialog.setMax(max);
                }

                @Override
                public void setProgress(int progress) {
                    super.setProgress(progress);
                    progressDialog.setProgress(progress);
                }

                @Override
                public void setMessage(String message) {
                    // Unlike setMax and setProgress, this does not call super; the message only
                    // reaches the dialog.
                    progressDialog.setMessage(message);
                }
            };
            progressDialog.show();
        }
        // Runs for a supplied listener and for the dialog wrapper alike.
        progressListener.start();
    }

    /**
     * Publishes the progress value; the listener gets it on the main thread.
     */
    protected void publishProgress(int progress) {
        // An overload, not an override: it boxes the int into the Integer varargs of
        // AsyncTask.publishProgress.
        super.publishProgress(progress);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The latest message is reapplied before each progress value, so a new batch label appears
        // with that batch's first update.
        if (message != null) {
            progressListener.setMessage(message);
        }
        progressListener.setProgress(values[0]);
    }

    /**
     * Ends the progress display and logs a failure of the background work.
     *
     * @param result {@code false} for invalid input, otherwise {@code null}
     */
    protected void finishTask(Boolean result) {
        // isShowing guards against dismissing a dialog that is no longer shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (progressListener != null) {
            progressListener.finish();
        }
        // The failure is only logged here, not rethrown.
        if (exception != null) {
            log.error("calculation failed", exception);
        }
    }

    /**
     * Correlates the measurements of an area on one day and waits for their results.
     */
    protected void processCorrelations(Area2 area, List<Measurement> measurements, String messagePrefix) {
        log.info("Correlating {} measurements of area {}", measurements.size(), area.getName());
        // leakScoreRunner must be set before this call; count is the number of correlations
        // actually started.
        int count = leakScoreRunner.startCorrelations(measurements);
        awaitResults(count, true, messagePrefix + getLabel(eu.alvavan.common.android.model.R.string.Correlation_Calculation));
    }

    /**
     * Calculates the leak scores of the measurements and waits for their results.
     */
    protected void processLeakScores(List<Measurement> measurements, String messagePrefix) {
        int count = leakScoreRunner.startLeakScores(measurements);
        awaitResults(count, false, messagePrefix + getLabel(eu.alvavan.common.android.model.R.string.Leak_Score));
    }

    /**
     * Publishes the index of the last result done (-1 for none), as {@link ProgressListener}
     * counts progress from 0.
     */
    private void awaitResults(int count, boolean correlations, String text) {
        this.message = text;
        progressListener.setMax(count);
        // Starts at -1 so the first poll always publishes, even when nothing has finished yet.
        int done = -1;
        // Polls every 100 ms and returns only once the counter reaches count, so every started run
        // must raise the counter. A count of 0 skips the loop.
        while ((correlations ? completedCorrelations : completedMeasurements) < count) {
            int now = correlations ? completedCorrelations : completedMeasurements;
            if (now != done) {
                // Publishes the finished count minus one: with count 3, counter values 0, 1 and 2
                // publish -1, 0 and 1.
                publishProgress((done = now) - 1);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The exception from sleep clears the interrupt flag, so polling simply continues.
                log.error(e.getMessage());
            }
        }
        // Published after the loop so the final index, count - 1, shows even if the last change
        // came between polls; with count 3 that is 2.
        publishProgress(count - 1);
    }
}
