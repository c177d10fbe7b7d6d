/*
 * Extends a spectrum recording with a setter that links it to a signal correlation.
 */
package eu.alvavan.common.sensor.logger.deployment;

import eu.alvavan.common.project.deployment.SpectrumRecording;

/**
 * Reference interface of signal correlations.
 */
public interface CorrelationRef extends SpectrumRecording {

    void setCorrelation(SignalCorrelation<?> correlation);
}
