package eu.alvavan.common.correlation2;

import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

/**
 * Receives correlation results and progress messages.
 */
public interface CorrelationListener {

    /**
     * The result of the correlation.
     *
     * @param result the result of the correlation
     */
    void onResult(SignalCorrelation<?> result);

    /**
     * Notify the listener about important events.
     *
     * @param message a string that describes the currently important matter
     */
    void onMessage(String message);
}
