/*
 * Computes a leak score for one measurement and stores it on that measurement, run as a Runnable.
 * run calls compute, which looks up the measurement by id and finds its deployment and logger
 * serial. It then loads the spectrum, the histogram, a correlation confidence and a month of daily
 * minimum levels. It configures a new LeakScoreCalculator, clamps the result to 0..100, saves the
 * measurement and notifies the listeners. Failures reach listeners through onError. loggerSerialNo
 * and measurementDate are only set part-way through compute, so error messages show their defaults
 * if the failure comes first.
 */
package eu.alvavan.common.leak.spectrum;

import eu.alvavan.common.collect.SynchronizedList;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.repository.SignalAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.series.DatedSeries;
import eu.alvavan.common.series.Pair;
import eu.alvavan.common.spectrum.Geometry;
import eu.alvavan.common.timing.StopWatch;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger leak score calculation
 */
public class LeakScoreTask<DA, DT, TI> implements Runnable {
    /** Diagnostics logging */
    private static final Logger log = LoggerFactory.getLogger(LeakScoreTask.class);

    /** Logger being worked on */
    private int loggerSerialNo;
    /**
     * Day-truncated start time of the measurement, used in error messages; null until compute has
     * loaded the measurement.
     */
    private DA measurementDate;

    /** Listeners for measurements */
    private final SynchronizedList<LeakScoreListener> listeners = new SynchronizedList<>();

    /** Timing */
    private StopWatch timer = new StopWatch();

    /** Computed score */
    private Double leakScore = null;

    /**
     * Chooses the spectrum gain correction: true gives 0, false gives 1.
     */
    private boolean lowFreqPeaks = false;
    private int measurementId;
    private DataFactory<DA, DT, TI> dataSource;
    /**
     * Numeric code read by parseMainsFrequency, not a frequency in hertz.
     */
    private String mainsFrequency;

    private final DateTimeType<DA, DT, ?> timeConverter;
    private DateTimeType.Arithmetic<DA> calendar;

    /**
     * Data access and date arithmetic are resolved once from the project and reused by every
     * method.
     */
    public LeakScoreTask(Project2<?> project, int measId, boolean lowFreqPeaks, String mainsFrequency) {
        dataSource = DataFactory.forProject(project);
        timeConverter = dataSource.getDateTimeType();
        calendar = timeConverter.getArithmetic();
        this.measurementId = measId;
        this.lowFreqPeaks = lowFreqPeaks;
        this.mainsFrequency = mainsFrequency;
    }

    /**
     * Calculate leak score for measurement
     */
    @Override
    public void run() {
        // Only RuntimeException is caught; it is written to the log and also passed to the
        // listeners as an error message.
        try {
            compute();
        }
        catch (RuntimeException ex) {
            log.error("Exception when calculating leak score for logger # {} for meas {}: {}", loggerSerialNo, measurementDate, ex.getMessage());
            notifyError("Exception when calculating leak score for logger " + loggerSerialNo + " for meas " + measurementDate);
        }
    }

    /**
     * Do the actual work
     */
    private void compute() {
        timer.start();

        // setup data access
        LoggerAccess<?, DA, DT, TI> loggerAccess = dataSource.getLoggerAccess();
        StreamAccess<DA, DT, TI> streamAccess = dataSource.getStreamAccess();
        SignalAccess<DA> signalAccess = dataSource.getSignalAccess();
        MeasurementAccess<DA, DT> measurementAccess = dataSource.getMeasurementAccess();

        // get measurement and deployment info
        SoundSignal2<DT, TI> meas = streamAccess.lookupMeasurementById(measurementId);

        // A missing measurement is reported without throwing, so nothing is saved and
        // onMeasurement is never called.
        if (meas == null) {
            notifyError("Measurement not found for id : " + measurementId);
            return;
        }
        measurementDate = timeConverter.truncateToDay(meas.getMeasStartTime());
        Integer loggerDeploymentId = meas.getDeploymentId();
        // A missing deployment throws, which run turns into a listener error.
        LoggerDeployment2 deployment = (LoggerDeployment2) loggerAccess.findDeploymentById(loggerDeploymentId);
        if (deployment == null)
            throw new RuntimeException("No logger deployment found for id=" + loggerDeploymentId);
        loggerSerialNo = ((Logger2) deployment.getDevice()).getSerialNo();

        // Load spectrum and amplitude signal. We only can use available signals.
        DataCurve spectrum = meas.getSoundSignal() != null ? signalAccess.getSoundSignalSpectrum(measurementId) : null;
        // The spectrum is only loaded when the measurement has a sound signal, but the histogram
        // is always requested and used as the spectrum indicator.
        DataCurve spectrumIndicator = signalAccess.getHistogram(measurementId);

        // Load correlations and find best correlation
        double confidence = calculateConfidence(measurementAccess, meas, loggerDeploymentId);

        // Levels are the past month's daily minima, with the current measurement's dbMin as the
        // last entry.
        double[] levels = loadSamples(meas);
        // A new calculator is created on each run, so its partial results never carry over. With
        // the minimum set to 0, calculate always takes its combined-score branch.
        LeakScoreCalculator calc = new LeakScoreCalculator();
        // TODO: Resolve minimum threshold value
        calc.getSeriesScorer().setMinimum(0);
        // TODO: Resolve lowFreqPeaks for logger
        calc.getSpectrumAnalyzer().setGainCorrection(lowFreqPeaks ? 0 : 1);

        // Always set this to 1
        calc.getSpectrumAnalyzer().setThresholdScale(1);

        // TODO: No idea where to get this value from
        calc.getSpectrumAnalyzer().setDecayFactor(1);
        // Maps the mains frequency setting to a fundamental frequency; NaN for unknown or unparsable
        // values.
        calc.getSpectrumAnalyzer().setFundamentalFrequency(parseMainsFrequency());
        leakScore = calc.calculate(levels, spectrum, spectrumIndicator, confidence, loggerSerialNo);

        // The calculator's result is not bounded, so it is clamped before it is stored.
        leakScore = Geometry.clamp(leakScore, 0, 100);

        meas.setLeakScore(leakScore);

        // Save computed value
        streamAccess.saveMeasurement(meas, null);

        // Notify listeners
        notifyListeners(meas);

        // Report on logger, time and value
        log.debug("Calculated leak score {} for logger {} date {} in {}ms", Math.round(leakScore), loggerSerialNo, meas.getMeasStartTime(), timer.lap());
    }

    /**
     * Returns the mean quality of today's best correlation and a matching correlation from the
     * previous day for the same pair of deployments. A match needs a lag within 0.01 of today's
     * lag and a quality of at least the base threshold (40). Example: today quality 70 with
     * maxTime 0.005, yesterday quality 50 with maxTime 0.012; the lags differ by 0.007, so the
     * result is 60. It returns 0 when nothing qualifies.
     */
    public double calculateConfidence(MeasurementAccess<DA, DT> measurementAccess, LoggerMeasurement<DT> meas,
            Integer loggerDeploymentId) {
        DA measurementDate = timeConverter.truncateToDay(meas.getMeasStartTime());
        SignalCorrelation<DT> correlation = measurementAccess
                .findBestCorrelationGeneric(loggerDeploymentId, measurementDate);
        double confidence = 0;
        if (correlation == null) {
            return 0;
        }
        // Today's correlation must itself reach the base threshold, and its absolute lag must be
        // at least 0.003.
        if (correlation.getQuality() >= LeakScoreCalculator.getBaseThreshold()
                && Math.abs(correlation.getMaxTime()) >= 0.003) {
            // Retrieve also the previous day and compare the correlation
            DA previousMeasurementDate = calendar.subtractDays(measurementDate, 1);
            List<? extends SignalCorrelation<DT>> correlations = measurementAccess.findCorrelationsForDeploymentsGeneric(
                    correlation.getLoggerDeploymentId1(),
                    correlation.getLoggerDeploymentId2(),
                    previousMeasurementDate);
            // When several previous-day correlations qualify, the highest average is kept.
            for (SignalCorrelation<DT> otherCorr : correlations) {
                if (otherCorr != null && isClose(correlation.getMaxTime(), otherCorr.getMaxTime())) {
                    double qual2 = otherCorr.getQuality();

                    // Choose correlation where both partners reach the base threshold.
                    if (qual2 >= LeakScoreCalculator.getBaseThreshold()) {
                        double qual = (correlation.getQuality() + qual2) / 2;
                        if (qual > confidence) {
                            confidence = qual;
                        }
                    }
                }
            }
        }
        return confidence;
    }

    /**
     * Null, empty or non-integer settings give NaN.
     */
    private double parseMainsFrequency() {
        if(mainsFrequency == null || mainsFrequency.isEmpty()) {
            return Double.NaN;
        }
        int index;
        try {
            index = Integer.parseInt(mainsFrequency);
        }
        catch (NumberFormatException e) {
            return Double.NaN;
        }
        // Code 2 maps to 50, code 3 to 60, and code 1 or any other code to NaN.
        switch (index) {
            case 1:
                return Double.NaN;
            case 2:
                return 50;
            case 3:
                return 60;
            default:
                return Double.NaN;
        }
    }

    /**
     * Load sample and ambient level for given measurement from the previous month
     * 
     * @param meas
     * @return
     */
    private double[] loadSamples(SoundSignal2<DT, ?> meas) {
        DA day = timeConverter.truncateToDay(meas.getMeasStartTime());
        // The window runs from one month before the measurement day up to the day before it, so
        // the current day comes only from dbMin.
        DA startDate = calendar.subtractMonths(day, 1);
        DA endDate = calendar.subtractDays(day, 1);

        DatedSeries<Double> series = dataSource.getSignalAccess().getDailyMinLevelsGeneric(meas.getDeploymentId(), startDate, endDate);
        // One extra slot holds the current measurement. Null pairs and null values are skipped, so
        // offset can end below the pair count, and copyOf trims the array. Example: 30 pairs with
        // 2 nulls give 28 values plus the current one, a length of 29.
        double samples[] = new double[series.getPairs().size() + 1];
        int offset = 0;
        for (Pair<Date, Double> pair : series.getPairs()) {
            if (pair == null || pair.getSecond() == null)
                continue;
            samples[offset] = pair.getSecond();
            ++offset;
        }
        samples[offset] = meas.getDbMin();

        return Arrays.copyOf(samples, offset + 1);
    }

    /**
     * Access listener list
     * 
     * @return
     */
    public SynchronizedList<LeakScoreListener> getListeners() {
        return listeners;
    }

    /**
     * Notify of measurement
     * 
     * @param meas
     */
    protected void notifyListeners(SoundSignal2<DT, ?> meas) {
        // Listeners are copied to an array first, so the list can change while notification runs.
        LeakScoreListener[] list = listeners.toArray(LeakScoreListener.class);
        for (LeakScoreListener slist : list)
            slist.onMeasurement(meas);
    }

    /**
     * Notify of error
     * 
     * @param msg
     */
    protected void notifyError(String msg) {
        LeakScoreListener[] list = listeners.toArray(LeakScoreListener.class);
        for (LeakScoreListener slist : list)
            slist.onError(msg);
    }

    /**
     * Strict comparison, so lags exactly 0.01 apart do not match.
     */
    public static boolean isClose(double t0, double t1) {
        return Math.abs(t0 - t1) < 0.01;
    }
}
