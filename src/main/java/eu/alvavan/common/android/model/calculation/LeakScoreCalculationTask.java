/*
 * Recalculates correlations and, unless skipLeakScores is set, leak scores over an inclusive date
 * range, for either one area or every area of the project. calculate first deletes the existing
 * correlations for that period. It then walks the range day by day, loads each area's measurements
 * for that day, sorts them and passes them to processCorrelations and processLeakScores. The
 * synchronized callbacks count completions in the shared counters, which processArea resets for
 * each area, and they tally the non-null correlations. finishTask shows a summary when any
 * correlation result arrived, then deletes the stored correlation dates for the range. The chained
 * setters must be called before execute.
 */
package eu.alvavan.common.android.model.calculation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.model.R;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.calc.PipeSettings;
import eu.alvavan.common.android.model.comparator.MeasurementComparator;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.dao.impl.LoggerMeasurementDaoImpl;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.correlation2.CorrelationListener;
import eu.alvavan.common.correlation2.CorrelationSettings;
import eu.alvavan.common.leak.spectrum.LeakScoreListener;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.datetime.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeakScoreCalculationTask extends CalculationTask implements CorrelationListener, LeakScoreListener {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Set only when the project exists; otherwise the constructor returns early and leaves this
     * field and leakScoreRunner unset.
     */
    private Integer taskProjectId;

    @Override
    public AsyncTask setProgressListener(ProgressListener progressListener) {
        return super.setProgressListener(progressListener);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast needs the argument array itself to be a Date[], for example execute(new
        // Date[]{start, end}); otherwise a ClassCastException is thrown here, outside calculate's
        // try block.
        return calculate((Date[]) objects);
    }

    @Override
    protected void onPostExecute(Object aBoolean) {
        finishTask((Boolean) aBoolean);
    }

    private Integer areaId;
    private Date startDate;
    private Date endDate;
    /**
     * Parsed from the preference in the constructor. It is passed to the settings and shown in the
     * summary.
     */
    private int storageQuality;

    public LeakScoreCalculationTask(final Integer projectId, final Context context, boolean manualMode) {
        super(context);
        CalculationTask.TaskTitle title = new CalculationTask.TaskTitle(getContext()).setText(R.string.Calculate_Correlations_LeakScores);
        setTitle(title);

        // Unset preferences get their defaults from the settings XML first. Throws
        // NumberFormatException if the preference is not an integer string.
        PreferenceManager.setDefaultValues(context, R.xml.app_preferences, true);
        this.storageQuality = Integer.parseInt(AppSettings.getStringPreference(context, "correlation_database_storage_quality"));

        // With no project, the task keeps only its title and storageQuality.
        final Project2<Date> project = SelectionModel.getInstance().getProjectRepository().getEntity(projectId);
        if (project == null) {
            return;
        }

        CorrelationSettings settings = new CorrelationSettings(SelectionModel.getInstance().getDataRepository())
                .setManualMode(manualMode)
                .setPipe(PipeSettings.createCorrelation(context))
                .setStorageQuality(this.storageQuality)
                .setOperatingType(project.getOperatingType());
        this.leakScoreRunner = new LeakScoreRunner(projectId, context, settings, this, this);
        this.taskProjectId = projectId;
    }

    public LeakScoreCalculationTask setAreaId(Integer areaId) {
        this.areaId = areaId;
        return this;
    }

    /**
     * When true, measurements are queried by a one-millisecond window at the day's instant instead
     * of by date.
     */
    private boolean useMeasurementTime = false;

    public LeakScoreCalculationTask setUseMeasurementTime(boolean useMeasurementTime) {
        this.useMeasurementTime = useMeasurementTime;
        return this;
    }

    private boolean skipLeakScores = false;

    public LeakScoreCalculationTask setSkipLeakScores(boolean skipLeakScores) {
        this.skipLeakScores = skipLeakScores;
        return this;
    }

    /**
     * Perform calculation of LeakScore values Correlation details for a given area of a project.
     *
     * @param dates date range.
     * @return {@code false} for invalid dates, otherwise {@code null}.
     */
    protected Boolean calculate(Date... dates) {
        try {
            if (dates == null) {
                return false;
            }
            if(dates.length != 2 || dates[0].after(dates[1])) {
                logger.error("wrong calculation dates {} to {}", dates[0], dates[1]);
                return false;
            }
            this.startDate = dates[0];
            this.endDate = dates[1];
            int progress = 0;
            publishProgress(progress);

            final MeasurementAccess<Date, Date> measurements = SelectionModel.getInstance().getCorrelationRepository();
            // The end bound is endDate plus one day, so deletion reaches past the end date itself,
            // up to one day after it.
            if (this.areaId != null) {
                measurements.deleteCorrelationsForAreaInPeriodGeneric(areaId, startDate, DateUtils.addDays(endDate, 1));
            } else {
                measurements.deleteCorrelationsForProjectInPeriodGeneric(taskProjectId, startDate, DateUtils.addDays(endDate, 1));
            }
            progress++;
            publishProgress(progress);

            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            final Calendar endCal = Calendar.getInstance();
            endCal.setTime(endDate);

            // The count is inclusive and depends on the time of day of both dates; see countDays.
            this.totalDays = countDays(startDate, endCal);
            if (totalDays == 0) {
                throw new IllegalArgumentException("days=" + totalDays);
            }
            this.currentDay = 1;

            final List<Area2> areas = new ArrayList<>();
            if (areaId != null) {
                Area2 area = SelectionModel.getInstance().getProjectRepository().getEntry(areaId);
                areas.add(area);
            } else {
                areas.addAll(SelectionModel.getInstance().getProjectRepository().listEntries(taskProjectId));
            }
            final LoggerMeasurementDaoImpl dao = SelectionModel.getDatabaseManager().getDb().getMeasurementDao();
            final Project2<Date> project = SelectionModel.getInstance().getProjectRepository().getEntity(taskProjectId);
            final String projectName = (project != null) ? project.getName() : "";
            // Inclusive walk that keeps startDate's time of day on each step; currentDay advances
            // in step with the calendar for the progress label.
            while (!cal.after(endCal)) {
                final Date date = cal.getTime();

                for (Area2 area : areas) {
                    final Collection<Measurement> measurements1;
                    logger.info("Calculating project {} date {} area {} useMeasurementTime {}", projectName, date, area.getName(), useMeasurementTime);
                    if (useMeasurementTime) {
                        measurements1 = dao.findMeasurementsForAreaInTimeSlot(area.getId(), date, new Date(date.getTime()+1));
                    } else {
                        measurements1 = dao.findMeasurementsForAreaAndDate(area.getId(), date);
                    }
                    processArea(measurements1, area);
                }

                cal.add(Calendar.DATE, 1);
                currentDay++;
            }
            SelectionModel.getInstance().notifyStatusChanged(taskProjectId);

        } catch(Throwable t) {
            exception = t;
        }
        return null;
    }

    private void processArea(final Collection<Measurement> collection, final Area2 area) {
        // The counters are shared across all days and areas, so they restart at zero for each
        // area.
        completedMeasurements = 0;
        completedCorrelations = 0;

        final List<Measurement> list = new ArrayList<>(collection);
        // Both the correlation step and the leak-score step receive the same list, in
        // MeasurementComparator order.
        Collections.sort(list, new MeasurementComparator());

        // For example, day 2 of 5 in area "North" gives the Day label followed by " 2/5 North" and
        // a newline.
        final String messagePrefix = getLabel(R.string.Day) + " " + currentDay + "/" + totalDays + " " + area.getName() + "\n";

        processCorrelations(area, list, messagePrefix);

        if (!skipLeakScores) {
            processLeakScores(list, messagePrefix);
        }
    }

    /**
     * Counts one-day steps from startDate while the calendar is not after endCal. Example: start
     * day 1 at 00:00 and end day 3 at 12:00 gives 3, while start day 1 at 12:00 and end day 3 at
     * 00:00 gives 2.
     */
    private int countDays(Date startDate, Calendar endCal) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);

        int day = 0;
        while (!cal.after(endCal)) {
            cal.add(Calendar.DATE, 1);
            day++;
        }

        return day;
    }


    private int currentDay;
    private int totalDays;

    /**
     * Counts only non-null correlation results, while hasCorrelations turns true on any onResult.
     */
    private int correlationCount = 0;
    private boolean hasCorrelations = false;

    @Override
    protected void finishTask(Boolean aBoolean) {
        super.finishTask(aBoolean);
        if (hasCorrelations) {
            showSummaryDialog();
        }
        // Both dates are set only once calculate has passed its validation.
        if (this.startDate != null && this.endDate != null) {
            SelectionModel.getInstance().getMeasurementSeriesRepository().deleteCorrelationDates(taskProjectId, this.startDate, this.endDate);
        }
    }

    private void showSummaryDialog() {
        final String meters = AppSettings.getFormattedCorrelationDistance(getContext());

        // The format receives three string arguments: the correlation count, the storage quality
        // and the formatted distance.
        final String message = String.format(getLabel(R.string.correlations_count), Integer.toString(correlationCount),
                Integer.toString(storageQuality), meters);

        new AlertDialog.Builder(getContext()).setTitle(R.string.Correlation_Calculation).setMessage(message)
                .setPositiveButton(android.R.string.ok, LeakScoreCalculationTask::dismissDialog).create().show();
    }

    private static void dismissDialog(final DialogInterface dialog, final int id) {
        dialog.dismiss();
    }

    /**
     * Is called when a new LeakScore calculation has been finished.
     *
     * @param signal the details of the signal (or {@code null}).
     */
    @Override
    public synchronized void onMeasurement(SoundSignal2 signal) {
        // Leak-score results are only counted here; nothing else is done with the signal.
        completedMeasurements++;
    }

    /**
     * Is called in case of an error.
     *
     * @param message the details of the error.
     */
    @Override
    public synchronized void onError(String message) {
        completedMeasurements++;
        logger.error("leak Score Aborted {}", message);
    }

    /**
     * Is called in order to indicate that the correlation has completed.
     *
     * @param correlation the correlation (or {@code null}).
     */
    @Override
    public synchronized void onResult(SignalCorrelation correlation) {
        completedCorrelations++;
        logger.debug("correlationsDone {}", completedCorrelations);
        hasCorrelations = true;
        if (correlation != null) {
            // A null result counts as completed but is left out of the summary count.
            correlationCount++;
        }
    }

    /**
     * Is called when a correlation has been aborted.
     *
     * @param message the reason.
     */
    @Override
    public synchronized void onMessage(String message) {
        // An abort counts as completed but does not set hasCorrelations.
        completedCorrelations++;
        logger.debug("correlationsDone {}", completedCorrelations);
        logger.error("correlationAborted {}", message);
    }

}
