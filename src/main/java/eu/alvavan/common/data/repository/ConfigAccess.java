/*
 * Adds device sets to the CrudAccess operations on Logger2 devices. Sets are found by name or by
 * id, loggers join and leave a set by logger id, and updateDeviceSet takes the NamedItem itself.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.project.deployment.NamedItem;
import eu.alvavan.common.sensor.logger.Logger2;

import java.util.List;

/**
 * Loggers and the named logger sets (device sets) that group them by serial number.
 */
public interface ConfigAccess<DT, TI> extends CrudAccess<Logger2<DT, TI>, DT> {
    List<NamedItem> getAllDeviceSets();

    void updateDeviceSet(NamedItem deviceSet);

    void addLoggerToDeviceSet(String deviceSetName, int loggerId);

    void deleteDeviceSet(String name);

    void removeLoggerFromDeviceSet(String deviceSetName, int loggerId);

    List<? extends Logger2<DT, TI>> findLoggersForDeviceSet(String deviceSetName);

    NamedItem getOrCreateDeviceSetByName(String name);

    NamedItem findDeviceSet(String name);

    NamedItem getDeviceSetById(int id);
}
