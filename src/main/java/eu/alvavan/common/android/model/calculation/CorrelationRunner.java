/*
 * Turns sound signal pairs and measurement ids into background jobs on one shared thread pool, and
 * gives each job the listener that receives its result. startCorrelations builds one
 * DbCorrelationRunnable per signal pair of two deployments, and startMeasurements builds one
 * LeakScoreTask per measurement id. findSignalPairs prepares the pair arrays by matching recording
 * start times through recordedTogether. The data factory comes from the selection at construction.
 * The project for leak scores comes from getProject on each startMeasurements call, and subclasses
 * may override it.
 */
package eu.alvavan.common.android.model.calculation;

import android.content.Context;

import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.correlation2.CorrelationListener;
import eu.alvavan.common.correlation2.CorrelationSettings;
import eu.alvavan.common.correlation2.DbCorrelationRunnable;
import eu.alvavan.common.correlation2.LoggerInfo;
import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.filter.window.KaiserWindow;
import eu.alvavan.common.leak.spectrum.LeakScoreListener;
import eu.alvavan.common.leak.spectrum.LeakScoreTask;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the correlations of pairs of sound signals and the leak scores of measurements on a thread
 * pool; each result goes to the correlation or the leak score listener.
 */
public class CorrelationRunner {

    /** Longest time in seconds between the starts of two recordings made at the same time. */
    static final int MAX_START_OFFSET_S = 3;

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final Context context;
    protected final CorrelationSettings settings;
    /**
     * Taken from the selection once, at construction; all jobs of this runner share it.
     */
    protected final DataFactory<Date, Date, Date> dataFactory;
    private final CorrelationListener correlationListener;
    private final LeakScoreListener leakScoreListener;
    /** Window of the frames of the frequency domain correlation. */
    private final DataCurve spectrumTemplate = new ArraySeries(new KaiserWindow().coefficients(1024), 0, 0);
    /**
     * One pool shared by correlation and leak score jobs; queued jobs start in submission order as
     * threads free up.
     */
    private final ThreadPoolExecutor executor;

    public CorrelationRunner(Context context, CorrelationSettings settings,
                             CorrelationListener correlationListener, LeakScoreListener leakScoreListener) {
        this.context = context;
        this.settings = settings;
        this.correlationListener = correlationListener;
        this.leakScoreListener = leakScoreListener;
        this.dataFactory = SelectionModel.getInstance().getDataRepository();
        int processors = Runtime.getRuntime().availableProcessors();
        // Core and maximum size are both the processor count, e.g. 4 threads on a four-core
        // device. The unbounded queue holds the rest, so execute never rejects a job for lack of
        // room.
        this.executor = new ThreadPoolExecutor(processors, processors, 1, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>());
        // Lets even core threads end after one idle minute, so an idle runner keeps no threads
        // alive.
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Correlates the pairs of sound signals of two deployments; each pair ends in one call of
     * {@link CorrelationListener#onResult} or {@link CorrelationListener#onMessage}.
     *
     * @param samples sound signal ids, [0] of the first deployment and [1] of the second one
     */
    public void startCorrelations(int deploymentId1, int deploymentId2, int[][] samples) {
        LoggerDeployment2<?, ?> deployment1 = dataFactory.getLoggerAccess().findDeploymentById(deploymentId1);
        LoggerDeployment2<?, ?> deployment2 = dataFactory.getLoggerAccess().findDeploymentById(deploymentId2);
        // samples[1] must be at least as long as samples[0]; element i of each row forms one pair.
        for (int i = 0; i < samples[0].length; i++) {
            try {
                DbCorrelationRunnable<Date, Date> runnable = new DbCorrelationRunnable<>(dataFactory,
                        new LoggerInfo<Date>(deployment1, samples[0][i]), new LoggerInfo<Date>(deployment2, samples[1][i]),
                        spectrumTemplate, settings);
                runnable.getListeners().add(correlationListener);
                executor.execute(runnable);
            } catch (RuntimeException e) {
                log.error("Cannot correlate sound signals {} and {}", samples[0][i], samples[1][i], e);
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null on.
                correlationListener.onMessage(String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Calculates the leak scores of the measurements; each one ends in one call of
     * {@link LeakScoreListener#onMeasurement} or {@link LeakScoreListener#onError}.
     */
    public void startMeasurements(List<Integer> measurementIds) {
        // Project and preferences are read once, so every task of this call uses the same values.
        Project2<?> project = getProject();
        boolean lowFreqPeaks = AppSettings.getBooleanPreference(context, "low_freq_peaks");
        String mainsFrequency = AppSettings.getStringPreference(context, "electrical_mains_freqs");
        for (Integer id : measurementIds) {
            LeakScoreTask<Date, Date, Date> task = new LeakScoreTask<>(project, id, lowFreqPeaks, mainsFrequency);
            task.getListeners().add(leakScoreListener);
            executor.execute(task);
        }
    }

    /**
     * Pairs the sound signals of two deployments that were recorded at the same time.
     *
     * @return sound signal ids, [0] of the first deployment and [1] of the second one, or null
     * when the deployments have no recordings in common
     */
    public int[][] findSignalPairs(int deploymentId1, int deploymentId2) {
        List<Measurement> first = SelectionModel.getDatabaseManager().getDb().getMeasurementDao()
                .queryForEq("loggerDeployment_id", deploymentId1);
        List<Measurement> second = SelectionModel.getDatabaseManager().getDb().getMeasurementDao()
                .queryForEq("loggerDeployment_id", deploymentId2);
        // The break means each first-deployment measurement yields at most one pair, so
        // first.size() columns always suffice.
        int[][] pairs = new int[2][first.size()];
        int count = 0;
        for (Measurement m1 : first) {
            SoundSignal s1 = m1.getSoundSignal();
            for (Measurement m2 : second) {
                SoundSignal s2 = m2.getSoundSignal();
                // The first match in the second list wins; one second-deployment signal may still
                // pair with several first-deployment signals.
                if (recordedTogether(s1, s2)) {
                    pairs[0][count] = s1.getId();
                    pairs[1][count] = s2.getId();
                    count++;
                    break;
                }
            }
        }
        if (count == 0) {
            // Null, not an empty array, when nothing matches; callers must check for it.
            return null;
        }
        // Trims both rows to the matches found, e.g. 5 columns with 2 matches become two rows of
        // length 2.
        return new int[][]{Arrays.copyOf(pairs[0], count), Arrays.copyOf(pairs[1], count)};
    }

    static boolean recordedTogether(SoundSignal s1, SoundSignal s2) {
        // Both signals must exist and start at most 3000 ms apart, inclusive: starts 3000 ms apart
        // pair, 3001 ms apart do not.
        return s1 != null && s2 != null
                && Math.abs(s1.getMeasStartTime().getTime() - s2.getMeasStartTime().getTime()) <= MAX_START_OFFSET_S * 1000L;
    }

    /**
     * The project of the measurements, which selects their data factory.
     */
    protected Project2<?> getProject() {
        // Uses the currently selected project; LeakScoreRunner overrides it with a fixed one.
        return SelectionModel.getInstance().getProject();
    }
}
