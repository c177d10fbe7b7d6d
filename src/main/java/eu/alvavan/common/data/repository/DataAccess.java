/*
 * CrudAccess fixed to AlphaDevice devices; it declares nothing of its own.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.sensor.device.AlphaDevice;

public interface DataAccess<DT> extends CrudAccess<AlphaDevice<DT>, DT> {
}
