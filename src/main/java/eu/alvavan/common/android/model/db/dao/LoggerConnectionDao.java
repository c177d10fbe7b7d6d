package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerConnection;

import java.util.List;

/**
 * The deployment pair lookup matches both orders, so (d1, d2) and (d2, d1) give the same result.
 */
public interface LoggerConnectionDao extends Dao<LoggerConnection,Integer> {
    /**
     * Gets all loggerConnections for a project.
     *
     * @param projectId Id of the project to get the logger connections for
     * @return LoggerConnection for a project
     */
    public List<LoggerConnection> findLoggerConnectionsForProject(int projectId);

    /**
     * Gets all loggerConnections for two deployments
     *
     * @param deployment1Id First deployment
     * @param deployment2Id Second deployment
     * @return LoggerConnections for 2 deployments d1,d2 or d2,d1
     */
    public List<LoggerConnection>
            findLoggerConnectionsForDeployments(int deployment1Id, int deployment2Id);
}
