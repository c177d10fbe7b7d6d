package eu.alvavan.common.sensor.logger.deployment;

import eu.alvavan.common.data.entity.Identifiable;

/**
 * Is used to store the results of sound signal correlations (correlation
 * analysis).
 */
public interface CorrelationCurveHolder extends Identifiable {

    /**
     * Stores the curve of one correlation as raw doubles.
     */
    void setCorrelation(SignalCorrelation<?> correlation);

    /**
     * The curve array is passed in as is, with no length check here.
     */
    void setCurveData(double[] curveData);
}
