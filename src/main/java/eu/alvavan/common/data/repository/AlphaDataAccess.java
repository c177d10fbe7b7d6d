/*
 * DeploymentAccess narrowed to LoggerDevice deployments; it declares nothing of its own.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.sensor.device.LoggerDevice;

public interface AlphaDataAccess<DD extends LoggerDevice<DT>, DA, DT> extends DeploymentAccess<DD, DA, DT> {
}
