/*
 * Reads daily series for logger deployments and curves for measurements, and writes correlation
 * curves and spectra by correlation id. Only getDailyMinLevelsGeneric takes DA;
 * getDailyIntegerValuesGeneric takes java.util.Date.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.series.DatedSeries;

import java.util.Date;

public interface SignalAccess<DA> {
    DatedSeries<Double> getDailyMinLevelsGeneric(int loggerDeploymentId, DA from, DA to);

    void updateCorrelationCurve(DataCurve dataCurve, int correlationId);

    void updateCorrelationSpectrum(DataCurve dataCurve, int correlationId);

    DatedSeries<Integer> getDailyIntegerValuesGeneric(int loggerDeploymentId, Date from, Date to);

    DataCurve getHistogram(int measurementId);

    void updateCoherenceSpectrum(DataCurve dataCurve, int correlationId);

    DataCurve getSoundSignalSpectrum(int measurementId);
}
