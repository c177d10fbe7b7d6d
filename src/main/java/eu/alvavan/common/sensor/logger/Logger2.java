/*
 * Declares what a logger device must provide on top of a generic device and an operating period: a
 * device series type, a version, a minor version and an RSSI reading, each with a getter and
 * setter.
 */
package eu.alvavan.common.sensor.logger;

import eu.alvavan.common.data.device.DeviceSeries;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.project.deployment.OperatingPeriod;

/**
 * A logger device.
 *
 * @param <DateTime> Type of the date time object.
 */
public interface Logger2<DateTime, Timespan> extends Device<DateTime>, OperatingPeriod<Timespan> {

    Integer getMinorVersion();

    Integer getRssi();

    DeviceSeries getType();

    Integer getVersion();

    void setMinorVersion(Integer minorVersion);

    void setRssi(Integer rssi);

    void setType(DeviceSeries type);

    void setVersion(Integer version);
}
