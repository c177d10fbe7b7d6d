/*
 * Describes the deployment of a logger device. Beyond the base deployment it links a pipe network
 * node, a repeater deployment, an alpha-device deployment and an antenna connector type.
 * Read-operate start and stop times can be set here but have no getters in this interface.
 */
package eu.alvavan.common.sensor.logger;

import eu.alvavan.common.data.device.AntennaType;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.sensor.device.LoggerDevice;

/**
 * A logger deployment.
 *
 * @param <DateTime> Type of the date time object.
 */
public interface LoggerDeployment2<DateTime, Timespan> extends Deployment<Logger2<DateTime, Timespan>, DateTime> {

    LoggerDevice<DateTime> getAlphaDeployment();

    AntennaType getAntennaConnectorType();

    @Deprecated
    Logger2<DateTime, Timespan> getLogger();

    PipeNode2 getPipeNode();

    ExtendedDevice<DateTime, Timespan> getRepeaterDeployment();

    void setAlphaDeployment(LoggerDevice<DateTime> alphaDeployment);

    void setAntennaConnectorType(AntennaType antennaConnectorType);

    void setPipeNode(PipeNode2 pipeNode);

    void setReadOperateStartTime(Timespan start);

    void setReadOperateStopTime(Timespan stop);

    void setRepeaterDeployment(ExtendedDevice<DateTime, Timespan> repeaterDeployment);

    /**
     * Returns null unless an implementation overrides it, so callers must cope with having no
     * default start or stop time.
     */
    default Timespan getDefaultStartTime() {
        return null;
    }

    default Timespan getDefaultStopTime() {
        return null;
    }
}
