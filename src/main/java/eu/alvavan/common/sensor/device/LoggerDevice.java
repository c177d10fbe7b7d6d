package eu.alvavan.common.sensor.device;

import eu.alvavan.common.project.deployment.Deployment;

/**
 * A logger deployment.
 *
 * @param <DateTime> Type of the date time object.
 */
public interface LoggerDevice<DateTime> extends Deployment<AlphaDevice<DateTime>, DateTime> {

    /**
     * A deployment of alpha devices that also records how many loggers it covers.
     */
    void setLoggerCount(Integer loggerCount);
}
