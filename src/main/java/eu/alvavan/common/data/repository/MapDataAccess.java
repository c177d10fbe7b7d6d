/*
 * EntityAccess for HumidityDevice measurements; adds a save and counts of a project's measurements
 * keyed by DT.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.sensor.device.HumidityDevice;

import java.util.Map;

public interface MapDataAccess<DA, DT> extends EntityAccess<HumidityDevice<DT>, DA, DT> {
    void saveMeasurement(HumidityDevice<DT> humidityDevice);

    Map<DT, Integer> countMeasurementsByDate(int projectId);
}
