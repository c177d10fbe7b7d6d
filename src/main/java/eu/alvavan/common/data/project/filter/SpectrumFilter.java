/*
 * A filter band between two logger deployments. Its min and max boundaries, spectrum index,
 * CorrelationMode filter type and active flag can be read and set. The stop band, SpectrumType
 * normalization, correlation start time and both deployments can only be set.
 */
package eu.alvavan.common.data.project.filter;

import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.correlation.SpectrumType;

public interface SpectrumFilter<DT> {
    CorrelationMode getFilterType();

    double getMaxBoundary_Hz();

    double getMinBoundary_Hz();

    int getSpectrumIndex();

    boolean isActive();

    void setActive(boolean active);

    void setCorrStartTime(DT corrStartTime);

    void setFilterNormalization(SpectrumType spectrumType);

    void setFilterType(CorrelationMode correlationMode);

    void setLoggerDeployment1(LoggerDeployment2<?, ?> deployment);

    void setLoggerDeployment2(LoggerDeployment2<?, ?> deployment);

    void setMaxBoundary_Hz(double maxBoundaryHz);

    void setMinBoundary_Hz(double minBoundaryHz);

    void setSpectrumIndex(int spectrumIndex);

    void setStopBand(boolean stopBand);
}
