/*
 * Lets a spectrum recording be attached to a signal correlation of any date-time type.
 */
package eu.alvavan.common.sensor.logger.deployment;

import eu.alvavan.common.project.deployment.SpectrumRecording;

/**
 * Holder interface of signal correlations.
 */
public interface CorrelationHolder extends SpectrumRecording {

    void setCorrelation(SignalCorrelation<?> correlation);
}
