package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.DeviceSet;

/**
 * DAO for the device set.
 *
 */
public interface DeviceSetDao extends Dao<DeviceSet, Integer> {
    /**
     * Finds a device set with the given name.
     *
     * @param name Name of the device set.
     * @return Found device set or null if none with that name was found.
     */
    public DeviceSet findDeviceSetForName(String name);

    /**
     * Deletes a device set with the given name.
     *
     * @param name Name of the device set.
     */
    public void deleteDeviceSetForName(String name);
}
