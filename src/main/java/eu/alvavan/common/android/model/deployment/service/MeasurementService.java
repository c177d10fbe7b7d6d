/*
 * Builds per-day series, histograms and spectra from stored measurements, and writes recomputed
 * curves back to the rows attached to a correlation. Both daily series cut the range down to whole
 * days, pick one measurement per day through findBestMeasurementPerDay, then walk the calendar one
 * day at a time, so every day from start to end gets an entry, holding null where nothing is
 * known. The histogram and spectrum loaders return null when the measurement or its data is
 * missing. The update methods look up the stored holder for a correlation, replace its data with
 * the curve's values and save it.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.comparator.MeasurementComparator;
import eu.alvavan.common.android.model.db.CorrelationCoherenceSpectrum;
import eu.alvavan.common.android.model.db.CorrelationCurve;
import eu.alvavan.common.android.model.db.CorrelationSpectrum;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.fingerprint.WindowedFft;
import eu.alvavan.common.sensor.logger.deployment.CorrelationCurveHolder;
import eu.alvavan.common.sensor.logger.signal.HistogramData;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.util.ArrayConverter;
import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.filter.window.KaiserWindow;
import eu.alvavan.common.series.DateSeries;
import eu.alvavan.common.series.DatedSeries;
import eu.alvavan.common.datetime.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasurementService implements eu.alvavan.common.data.repository.SignalAccess {

    /**
     * One value per day, taken from the first measurement of that day.
     */
    public DateSeries<Integer> getDailyIntegerValues(int loggerDeploymentId, Date startDate,
                                                     Date endDate) {
        // Both bounds go to start of day, so the calendar walk yields midnight dates; the map
        // lookup below only hits when the measurement dates are these same midnight values.
        Date sd = DateUtils.startOfDay(startDate);
        Date ed = DateUtils.startOfDay(endDate);

        HashMap<Date, Measurement> bestPerDay = findBestMeasurementPerDay(loggerDeploymentId, sd, ed);

        DateSeries<Integer> series = new DateSeries<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(sd);
        // The end day is inclusive: a start on day D and an end on D+2 give three entries, D, D+1
        // and D+2, and an end before the start gives an empty series.
        while (!cal.getTime().after(ed)) {

            Measurement meas = bestPerDay.get(cal.getTime());
            // A day without a measurement still gets an entry, with null, which keeps one value
            // per calendar day.
            Integer value = meas == null ? null : AppSettings.getLeakScore(meas);

            series.add(cal.getTime(), value);
            // Calendar arithmetic steps by calendar day, including across month and year ends.
            cal.add(Calendar.DATE, 1);
        }

        return series;
    }

    /**
     * Minimum level per day, taken from the first measurement of that day that has a histogram.
     */
    public DateSeries<Double> getDailyMinLevels(int loggerDeploymentId, Date startDate, Date endDate) {
        Date sd = DateUtils.startOfDay(startDate);
        Date ed = DateUtils.startOfDay(endDate);

        HashMap<Date, Measurement> bestPerDay = findBestMeasurementPerDay(loggerDeploymentId, sd, ed);

        DateSeries<Double> series = new DateSeries<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(sd);
        while (!cal.getTime().after(ed)) {
            Measurement meas = bestPerDay.get(cal.getTime());
            // The minimum level is read only when a histogram exists; otherwise the day gets null
            // just as a day without a measurement does.
            Double minLevel = (meas == null || meas.getHistogram() == null) ? null : meas.getDbMin();
            series.add(cal.getTime(), minLevel);
            cal.add(Calendar.DATE, 1);
        }

        return series;
    }
    /**
     * Groups the measurements by date and keeps, per date, the first one after sorting
     * with {@link MeasurementComparator}.
     */
    private HashMap<Date, Measurement> findBestMeasurementPerDay(int loggerDeploymentId,
                                                                 Date startDate, Date endDate) {
        // The DAO is queried with the start-of-day bounds computed by the caller.
        List<Measurement> measurements = SelectionModel.getDatabaseManager().getDb().getMeasurementDao().findMeasurementsForLoggerDeploymentBetweenDates(loggerDeploymentId,
                startDate, endDate);

        HashMap<Date, List<Measurement>> measurementsByDate = new HashMap<>();
        // Measurements are grouped by their exact getMeasDate value; equal Date values share one
        // list.
        for (Measurement m : measurements) {
            List<Measurement> mim = measurementsByDate.get(m.getMeasDate());
            if (mim == null) {
                mim = new ArrayList<>();
            }
            mim.add(m);
            measurementsByDate.put(m.getMeasDate(), mim);
        }

        HashMap<Date, Measurement> bestPerDay = new HashMap<>();
        for (Map.Entry<Date, List<Measurement>> me : measurementsByDate.entrySet()) {
            List<Measurement> mim = me.getValue();
            if (!mim.isEmpty()) {
                // After sorting with MeasurementComparator the first element is kept, so the
                // comparator's order alone decides which measurement stands for the day.
                Collections.sort(mim, new MeasurementComparator());
                bestPerDay.put(me.getKey(), mim.get(0));
            }
        }

        return bestPerDay;
    }

    @Override
    public DataCurve getHistogram(int measurementId) {
        return loadHistogram(measurementId);
    }

    /**
     * Reads the measurement's histogram and widens each int count to a double, in the same order
     * and with the same length.
     */
    public ArraySeries loadHistogram(int measurementId) {
        Measurement meas = SelectionModel.getDatabaseManager().getDb().getMeasurementDao().queryForId(measurementId);
        if (meas == null) {
            return null;
        }
        HistogramData hd = meas.getHistogram();
        if (hd == null) {
            return null;
        }
        // An empty histogram array yields an empty series rather than null.
        int[] rd = hd.getHistogramData();
        double[] values = new double[rd.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = rd[i];
        }
        return new ArraySeries(values, 0, 0.5);
    }

    @Override
    public DataCurve getSoundSignalSpectrum(int measurementId) {
        return loadSoundSignalSpectrum(measurementId);
    }

    /**
     * Converts the stored float samples to doubles, computes a spectrum with WindowedFft, and
     * copies the result into a series of the same length.
     */
    public ArraySeries loadSoundSignalSpectrum(int measurementId) {
        Measurement meas = SelectionModel.getDatabaseManager().getDb().getMeasurementDao().queryForId(measurementId);
        if (meas == null) {
            return null;
        }
        SoundSignal sdata = meas.getSoundSignal();
        if (sdata == null) {
            return null;
        }
        float[] rawSignal = sdata.getSignalDataAsFloat();
        double[] array = ArrayConverter.floatsToDoubles(rawSignal);

        WindowedFft fft = new WindowedFft();
        double[] psd = fft.computeSpectrum(array);

        // Result
        sdata.getSamplingRate();
        // The series is created zero-filled at the spectrum's length, and each value is then
        // written with setAt.
        ArraySeries series = new ArraySeries(new double[psd.length], 0, 4.0);
        for (int i = 0; i < psd.length; i++) {
            series.setAt(i, psd[i]);
        }

        return series;
    }

    /**
     * Kaiser window coefficients of length 256, computed once when the service is constructed.
     */
    private double[] dataBuffer = new KaiserWindow().coefficients(256);

    @Override
    public void updateCorrelationCurve(DataCurve curve, int correlationId) {
        // The correlation must already have a curve row, because the lookup result is used
        // directly.
        CorrelationCurveHolder curveHolder = SelectionModel.getDatabaseManager().getDb().getCorrelationCurveDao().findCorrelationCurveForCorrelation(correlationId);
        curveHolder.setCurveData(curve.getValues());
        // The holder interface is cast back to CorrelationCurve, the type the curve DAO's update
        // takes.
        SelectionModel.getDatabaseManager().getDb().getCorrelationCurveDao().update((CorrelationCurve)curveHolder);
    }

    @Override
    public void updateCorrelationSpectrum(DataCurve curve, int correlationId) {
        // As with the curve, a spectrum row must already exist for the correlation.
        CorrelationSpectrum spectrumHolder = SelectionModel.getDatabaseManager().getDb().getCorrelationSpectrumDao().findCorrelationSpectrumForCorrelation(correlationId);
        spectrumHolder.setSpectrumData(curve.getValues());
        SelectionModel.getDatabaseManager().getDb().getCorrelationSpectrumDao().update(spectrumHolder);
    }

    @Override
    public void updateCoherenceSpectrum(DataCurve curve, int correlationId) {
        // The coherence spectrum is replaced the same way: look up the row for the correlation,
        // overwrite its data, update it.
        CorrelationCoherenceSpectrum spectrumHolder = SelectionModel.getDatabaseManager().getDb().getCorrelationCoherenceSpectrumDao().findCorrelationCoherenceSpectrumForCorrelation(correlationId);
        spectrumHolder.setSpectrumData(curve.getValues());
        SelectionModel.getDatabaseManager().getDb().getCorrelationCoherenceSpectrumDao().update(spectrumHolder);
    }

    /**
     * Casts the Object bounds to Date; any other type throws ClassCastException.
     */
    @Override
    public DatedSeries getDailyMinLevelsGeneric(int loggerDeploymentId, Object startDate, Object endDate) {
        return getDailyMinLevels(loggerDeploymentId, (Date) startDate, (Date) endDate);
    }

    /**
     * Already takes Date bounds, so it forwards them without a cast.
     */
    @Override
    public DatedSeries getDailyIntegerValuesGeneric(int loggerDeploymentId, Date startDate, Date endDate) {
        return getDailyIntegerValues(loggerDeploymentId, startDate, endDate);
    }
}
