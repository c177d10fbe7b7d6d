package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;

/**
 * Simple type qualifier repository
 */
public interface TypedRepository<DD extends ExtendedDevice<DT, TI>, DA, DT, TI> extends DeploymentAccess<DD, DA, DT> {
}
