/*
 * Rebuilds the measurement periods of every area in a project in the background while a
 * non-cancelable horizontal progress dialog is shown. It then reports through ResultCallback
 * whether anything was rebuilt. onPreExecute builds the dialog and its status title on the UI
 * thread. calculatePeriods posts status text to the main looper and, for each area, deletes and
 * then regenerates its periods. finishTask dismisses the dialog and sends a Bundle that holds
 * UPDATED_KEY. The work is skipped unless forceUpdate is set, or unless the project has
 * measurements but no periods.
 */
package eu.alvavan.common.android.model.calculation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import eu.alvavan.common.android.model.R;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementPeriodTask extends AsyncTask {

    /**
     * The Bundle key under which finishTask reports periodsUpdated.
     */
    public static String UPDATED_KEY = "meas.per.updated";
    private Logger log = LoggerFactory.getLogger(getClass());
    private final Context context;
    private int projectId;
    private ProgressDialog progressDialog;
    private TextView statusView;
    private ResultCallback listener;
    /**
     * Becomes true once at least one area has been processed.
     */
    private boolean periodsUpdated = false;
    private boolean forceUpdate = false;

    public MeasurementPeriodTask(int projectId, Context context) {
        this.context = context;
        this.projectId = projectId;
    }

    public MeasurementPeriodTask setListener(ResultCallback listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return calculatePeriods();
    }

    @Override
    protected void onPostExecute(Object aBoolean) {
        // calculatePeriods always returns null, so finishTask receives null.
        finishTask((Integer) aBoolean);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog and status view built here are used by calculatePeriods and dismissed in
        // finishTask, so they must exist before doInBackground runs.
        progressDialog = new ProgressDialog(context);
        statusView = new TextView(context);
        statusView.setSingleLine(false);
        statusView.setPadding(10, 10, 10, 10);
        statusView.setGravity(Gravity.START);
        statusView.setTextSize(20);
        statusView.setTextColor(context.getResources().getColor(android.R.color.holo_blue_dark) );
        statusView.setText(R.string.Updating_Meas_Periods);
        progressDialog.setCustomTitle(statusView);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Perform calculation of measurement periods for a given project and all of its areas.
     *
     * @param ignore not used.
     * @return always {@code null}.
     */
    protected Integer calculatePeriods(Void... ignore) {
        // The text goes through the main-thread Handler because this method runs on the background
        // thread.
        postStatus(context.getResources().getString(R.string.Updating_Meas_Periods));
        if (!needsUpdate()) {
            return null;
        }

        SelectionModel selectionModel = SelectionModel.getInstance();
        StreamAccess<Date, Date, Date> db = selectionModel.getMeasurementSeriesRepository();
        RecordRepository<Date> repo = selectionModel.getProjectRepository();
        Project2<Date> project = repo.getEntity(projectId);
        if (project != null) {
            log.info("Triggered measurement period calculation for the project {} ", project.getName());
            List<? extends Area2> areas = repo.listEntries(projectId);

            // Progress is set to i before area i is processed, so the last value shown is size - 1
            // out of size.
            progressDialog.setMax(areas.size());
            for (int i = 0; i < areas.size(); i++) {
                Area2 area = areas.get(i);
                db.deleteMeasurementPeriodsForArea(area.getId());
                postStatus(area.getName() + "\n" + context.getResources().getString(R.string.Updating_Meas_Periods));
                progressDialog.setProgress(i);

                log.info("Updating measurement periods for project {} area {}", project.getName(), area.getName());
                db.updateMeasurementPeriodsForArea(area.getId(), 90 * 24);
                periodsUpdated = true;
            }
        }
        return null;
    }

    public MeasurementPeriodTask setForceUpdate(final boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    private boolean needsUpdate() {
        StreamAccess<Date, Date, Date> db = SelectionModel.getInstance().getMeasurementSeriesRepository();
        final long count = SelectionModel.getDatabaseManager().getDb().getMeasurementDao().findMeasurementsCountForProject(projectId);
        final List<? extends MeasurementPeriod2> periods = db.findMeasurementPeriodsForProject(projectId);
        // && binds tighter than ||. Example: with forceUpdate false, no periods and 12
        // measurements the result is true; with no periods and 0 measurements it is false.
        return forceUpdate ||periods.isEmpty() && count != 0;
    }

    protected void finishTask(Integer aBoolean) {
        super.onPostExecute(aBoolean);
        progressDialog.dismiss();;

        if (listener != null) {
            Bundle data = new Bundle();
            data.putBoolean(UPDATED_KEY, periodsUpdated);
            listener.onResult(data);
        }
    }

    private void postStatus(final String status) {
        // Each call creates a Handler on the main looper and queues the text update there.
        new Handler(Looper.getMainLooper()).post(() -> showStatus(status));
    }

    private void showStatus(String status) {
        statusView.setText(status);
    }

}
