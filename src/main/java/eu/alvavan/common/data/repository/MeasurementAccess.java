package eu.alvavan.common.data.repository;

import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.CorrelationComment;
import eu.alvavan.common.sensor.logger.deployment.CorrelationCurveHolder;
import eu.alvavan.common.sensor.logger.deployment.CorrelationHolder;
import eu.alvavan.common.sensor.logger.deployment.CorrelationRef;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.data.project.filter.SpectrumFilter;

import java.util.List;

/**
 * The save methods return an int, as the underlying DAO calls do. The Generic methods take the
 * generic time types.
 */
public interface MeasurementAccess<DA, DT> {
    int saveCorrelation(SignalCorrelation<DT> signalCorrelation);

    int saveCoherenceSpectrum(CorrelationHolder correlationHolder);

    int saveCorrelationCurve(CorrelationCurveHolder correlationCurveHolder);

    int saveMetaInfo(CorrelationComment correlationComment);

    int saveSpectrum(CorrelationRef correlationRef);

    int saveFilterProjection(SpectrumFilter<DT> spectrumFilter);

    /**
     * The correlation of the deployment with the best quality on the date, or null.
     */
    SignalCorrelation<DT> findBestCorrelationGeneric(int loggerDeploymentId, DA date);

    List<? extends SignalCorrelation<DT>> findCorrelationsForProject(int projectId);

    /**
     * The filter bands of the correlations between the deployments whose first sound signal starts
     * at the given time.
     */
    List<? extends SpectrumFilter<DT>> findFilterBandsGeneric(int deployment1Id, int deployment2Id, DT corrStartTime);

    void deleteCorrelationsForProjectInPeriodGeneric(int projectId, DA from, DA to);

    /**
     * Defaults to treating every pair of deployments as compatible unless an implementation
     * overrides it.
     */
    default boolean isCompatible(LoggerDeployment2<?, ?> source, LoggerDeployment2<?, ?> target) {
        return true;
    }

    /**
     * Deletes the correlations and filter bands between the two deployments; returns the ids of
     * their sound signals, [0] the first signals and [1] the second ones (null when none).
     */
    int[][] deleteCorrelationsBetweenDeployments(int deployment1Id, int deployment2Id);

    int updateCorrelation(SignalCorrelation<DT> signalCorrelation);

    int updateFilterBand(SpectrumFilter<DT> spectrumFilter);

    List<? extends SignalCorrelation<DT>> findCorrelationsForDeploymentsGeneric(int deployment1Id, int deployment2Id, DA date);

    List<? extends SignalCorrelation<DT>> findCorrelationsForAreaOnDateGeneric(int areaId, DA date);

    void deleteCorrelationsForAreaInPeriodGeneric(int areaId, DA from, DA to);

    int refreshCorrelation(SignalCorrelation<DT> signalCorrelation);

    int deleteFilterBand(SpectrumFilter<DT> spectrumFilter);

    SignalCorrelation<DT> getCorrelation(int id);

    List<? extends SignalCorrelation<DT>> findCorrelationsForAreaAtMeasurementTimeGeneric(int areaId, DT time);

    List<? extends SignalCorrelation<DT>> findCorrelationsForProjectInPeriodGeneric(int projectId, DA from, DA to);

    List<? extends SignalCorrelation<DT>> findCorrelationsForProjectAtMeasurementTimeGeneric(int projectId, DT time);

    List<? extends SignalCorrelation<DT>> findCorrelationsForAreaInPeriodGeneric(int areaId, DA from, DA to);

    SpectrumFilter<DT> createFilterProjection();

    List<? extends SignalCorrelation<DT>> findCorrelationsForProjectOnDateGeneric(int projectId, DA date);

    /**
     * The correlations in which the deployment takes either side and whose first sound signal
     * starts in [from, to).
     */
    List<? extends SignalCorrelation<DT>> findByLoggerDeployment(int loggerDeploymentId, DA from, DA to);

    CorrelationHolder newCoherenceSpectrum();

    CorrelationRef newSpectrum();

    CorrelationCurveHolder newCorrelationCurve();

    CorrelationComment newMetaInfo();

    SignalCorrelation<DT> newCorrelation();
}
