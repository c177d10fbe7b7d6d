/*
 * A deployment whose device is a DeviceInfo. It is linked to a LoggerDevice alpha deployment and
 * has an antenna connector type and read-operate start and stop times.
 */
package eu.alvavan.common.data.project.deployment.radio;

import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.data.device.AntennaType;

public interface ExtendedDevice<DT, TI> extends Deployment<DeviceInfo<DT, TI>, DT> {
    /**
     * The getters default to null while the setters are abstract, so an implementation that keeps
     * these times must override both getters to return them.
     */
    default TI getReadOperateStartTime() {
        return null;
    }

    default TI getReadOperateStopTime() {
        return null;
    }

    LoggerDevice<DT> getAlphaDeployment();

    void setAlphaDeployment(LoggerDevice<DT> deployment);

    void setAntennaConnectorType(AntennaType antennaType);

    void setReadOperateStartTime(TI startTime);

    void setReadOperateStopTime(TI stopTime);
}
