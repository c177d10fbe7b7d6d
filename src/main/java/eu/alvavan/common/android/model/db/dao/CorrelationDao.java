package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Correlation;

import java.util.Date;
import java.util.List;

/**
 * Correlation queries by project, area, logger connection or date. Time slots include "from" and
 * exclude "to". The pair lookup takes two logger deployment ids and a calculation time, and
 * returns null on a miss.
 */
public interface CorrelationDao extends Dao<Correlation,Integer> {
    /**
     * Get the correlations that were measured within a specified time interval for a project.
     *
     * @param projectId Id of the project to get correlations for
     * @param from Min time from which the correlations should be returned (at or after).
     * @param to Max time for when the correlations should be returned (before).
     * @return List of correlations
     */
    public List<Correlation> findCorrelationsForProjectInTimeSlot(int projectId, Date from, Date to);

    /**
     * Get the correlations that were measured within a specified time interval for an area.
     *
     * @param areaId Id of the area to get correlations for
     * @param from Min time from which the correlations should be returned (at or after).
     * @param to Max time for when the correlations should be returned (before).
     * @return List of correlations
     */
    public List<Correlation> findCorrelationsForAreaInTimeSlot(int areaId, Date from, Date to);

    /**
     * Find all correlations for a correlation file (logger connection)
     *
     * @param loggerConnectionId ID of the logger connection
     * @return All correlations in that file.
     */
    public List<Correlation> findCorrelationsForLoggerConnection(int loggerConnectionId);

    /**
     * Get the correlations that were measured at a specific date and time.
     *
     * @param projectId Id of the project to get correlations for.
     * @param date Date for which the correlations should belong to.
     * @return List of correlations for a specific date.
     */
    public List<Correlation> findCorrelationsForProjectAndDate(int projectId, Date date);

    public List<Correlation> findCorrelationsForAreaAndDate(int areaId, Date date);

    /**
     * Get the correlations that were measured for an area.
     *
     * @param areaId Id of the area to get correlations for
     * @return List of correlations
     */
    public List<Correlation> findCorrelationsForArea(int areaId);

    /**
     * Get the correlations that were measured for a project.
     *
     * @param projectId Id of the project to get correlations for
     * @return List of correlations
     */
    public List<Correlation> findCorrelationsForProject(int projectId);

    /**
     * Get the correlation with the highest quality for a project at a given date.
     *
     * @param projectId Id of the project to get the correlation for
     * @param date Date of interest
     * @return Correlation with the highest quality
     */
    public Correlation findCorrelationWithMaxQuality(int projectId, Date date);

    /**
     * Takes the correlation calculation,
     * that has been carried out at that date for those two logger deployments.
     *
     * @param loggerDeploymentId1 Id of log1.deployment
     * @param loggerDeploymentId2 ID of log2.deployment
     * @param time The time for which the correlation was calculated
     * @return Correlation object or null if none was found.
     */
    public Correlation findCorrelationForLoggerDeploymentsAndDate(int loggerDeploymentId1,
                                                                  int loggerDeploymentId2, Date time);

    /**
     * Get all correlations that have no connected correlation meta info
     *
     * @return List of correlations that have no connected correlation meta info
     */
    public List<Correlation> findCorrelationsWithOutMetaInfo();
}
