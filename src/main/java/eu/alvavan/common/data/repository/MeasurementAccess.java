package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.deployment.logger.LoggerDeployment;
import eu.alvavan.common.sensor.logger.deployment.CorrelationComment;
import eu.alvavan.common.sensor.logger.deployment.CorrelationCurveHolder;
import eu.alvavan.common.sensor.logger.deployment.CorrelationHolder;
import eu.alvavan.common.sensor.logger.deployment.CorrelationRef;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.data.project.filter.SpectrumFilter;

import java.util.List;

/**
 * The add methods return an int, which is also what the id-based lookups take.
 */
public interface MeasurementAccess<DA, DT> {
    int addSignalCorrelation(SignalCorrelation<DT> signalCorrelation);

    int addCorrelationHolder(CorrelationHolder correlationHolder);

    int addCorrelationCurveHolder(CorrelationCurveHolder correlationCurveHolder);

    int addCorrelationComment(CorrelationComment correlationComment);

    int addCorrelationRef(CorrelationRef correlationRef);

    int addSpectrumFilter(SpectrumFilter<DT> spectrumFilter);

    SignalCorrelation<DT> getSignalCorrelation(int id, DA key);

    List<? extends SignalCorrelation<DT>> listSignalCorrelations(int id);

    List<? extends SpectrumFilter<DT>> listSpectrumFilters(int id, int otherId, DA key);

    void setRange(int id, DA from, DA to);

    /**
     * Defaults to treating every pair of deployments as compatible unless an implementation
     * overrides it.
     */
    default boolean isCompatible(LoggerDeployment<?, ?> source, LoggerDeployment<?, ?> target) {
        return true;
    }

    /**
     * The matrix dimensions are defined by the implementation.
     */
    int[][] getMatrix(int id, int otherId);

    int indexOfSignalCorrelation(SignalCorrelation<DT> signalCorrelation);

    int indexOfSpectrumFilter(SpectrumFilter<DT> spectrumFilter);

    List<? extends SignalCorrelation<DT>> listSignalCorrelations(int id, int otherId, DA key);

    List<? extends SignalCorrelation<DT>> listSignalCorrelationsByKey(int id, DA key);

    void clearRange(int id, DA from, DA to);

    int idOfSignalCorrelation(SignalCorrelation<DT> signalCorrelation);

    int idOfSpectrumFilter(SpectrumFilter<DT> spectrumFilter);

    SignalCorrelation<DT> getSignalCorrelation(int id);

    List<? extends SignalCorrelation<DT>> listSignalCorrelationsByTime(int id, DT time);

    List<? extends SignalCorrelation<DT>> listSignalCorrelationsInRange(int id, DA from, DA to);

    List<? extends SignalCorrelation<DT>> listSignalCorrelationsFrom(int id, DT time);

    List<? extends SignalCorrelation<DT>> listSignalCorrelationsBetween(int id, DA from, DA to);

    SpectrumFilter<DT> getSpectrumFilter();

    List<? extends SignalCorrelation<DT>> listSignalCorrelationsOf(int id, DA key);

    CorrelationHolder getCorrelationHolder();

    CorrelationRef getCorrelationRef();

    CorrelationCurveHolder getCorrelationCurveHolder();

    CorrelationComment getCorrelationComment();

    SignalCorrelation<DT> getSignalCorrelation();
}
