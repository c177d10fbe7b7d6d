/*
 * Repository contract offering CrudAccess operations on DeviceInfo entries keyed by DT.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.deployment.radio.DeviceInfo;

public interface SeriesRepository<DT, TI> extends CrudAccess<DeviceInfo<DT, TI>, DT> {
}
