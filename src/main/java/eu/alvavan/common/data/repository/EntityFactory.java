/*
 * Builds a ProjectRecord from a device series, an id, a DT time, three ints and a name.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.project.ProjectRecord;
import eu.alvavan.common.data.device.DeviceSeries;

public interface EntityFactory<DT> {
    ProjectRecord<DT> createRecord(DeviceSeries deviceSeries, int id, DT time, int first, int second, int third, String name);
}
