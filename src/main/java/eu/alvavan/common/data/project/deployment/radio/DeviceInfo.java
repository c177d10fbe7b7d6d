/*
 * A device that is both a Device over DT and an OperatingPeriod over TI, and adds a readable,
 * settable version, minor version, RSSI and DeviceFamily type.
 */
package eu.alvavan.common.data.project.deployment.radio;

import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.project.deployment.OperatingPeriod;
import eu.alvavan.common.data.device.DeviceFamily;

public interface DeviceInfo<DT, TI> extends Device<DT>, OperatingPeriod<TI> {
    Integer getMinorVersion();

    Integer getRssi();

    DeviceFamily getType();

    Integer getVersion();

    void setMinorVersion(Integer minorVersion);

    void setRssi(Integer rssi);

    void setType(DeviceFamily deviceFamily);

    void setVersion(Integer version);
}
