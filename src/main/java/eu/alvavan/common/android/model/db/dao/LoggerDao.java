package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.data.device.DeviceSeries;

import java.util.List;

/**
 * DAO for loggers.
 */
public interface LoggerDao extends Dao<Logger,Integer> {
    /**
     * List all loggers for a given logger type.
     *
     * @param loggerType Type of the logger to filter
     * @return Match of loggers.
     */
    public List<Logger> findLoggersForLoggerType(DeviceSeries loggerType);

    /**
     * List all loggers with a logger type that does not match
     * @param loggerType Type of the logger to filter
     * @return Match of loggers.
     */
    public List<Logger> findLoggersWithUnMatchingLoggerType(DeviceSeries loggerType);

    /**
     * Find a logger by it's serial number.
     *
     * @param serialno Serial nbr of the logger to find
     * @return Logger model for the serial no or null if none was found.
     */
    public Logger findLoggerForSerialNo(int serialno);

    /**
     * Finds a list of serial numbers to the given deployment ids
     *
     * @param deploymentIds Ids of the deployment of the logger
     * @return List of serialNos, or an empty list if none was found.
     */
    public List<Integer> findLoggerSerialNosForDeploymentIds(List<Integer> deploymentIds);

    /**
     * List all loggers for a deviceSet
     *
     * @param deviceSetName Name of the device set
     * @return List of all loggers belonging to that device set.
     */
    public List<Logger> findLoggersForDeviceSet(String deviceSetName);
}
