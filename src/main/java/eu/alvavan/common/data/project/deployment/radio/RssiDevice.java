/*
 * A LoggerMeasurement whose RSSI can be set; no getter is declared here.
 */
package eu.alvavan.common.data.project.deployment.radio;

import eu.alvavan.common.project.deployment.LoggerMeasurement;

public interface RssiDevice<DT> extends LoggerMeasurement<DT> {
    void setRssi(Integer rssi);
}
