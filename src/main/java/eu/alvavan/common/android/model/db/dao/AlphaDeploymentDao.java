package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.AlphaDeployment;

import java.util.Date;
import java.util.List;

/**
 * Deployment queries by area, project or serial number. A "current" deployment is one that is
 * still deployed; "latest" means the most recent one whether or not it is still active. Single-row
 * finders return null on a miss.
 */
public interface AlphaDeploymentDao extends Dao<AlphaDeployment,Integer> {
    /**
     * Gets the active AlphaDeployments for an area
     * @param area Id of the area which alphas are to be returned
     * @return List of AlphaDeployments in the specified area, with StillDeployed set to true
     */
    public List<AlphaDeployment> findCurrentAlphaDeploymentsForArea(int area);

    /**
     * Gets the current alpha deployment for a particular series of alpha in a particular area
     * @param areaId Id of the area
     * @param serialNo SerialNo of the alpha
     * @return Matching AlphaDeploymentModel or null if none was found.
     */
    public AlphaDeployment findCurrentAlphaDeploymentForAreaAndSerialNo(int areaId, int serialNo);

    /**
     * Get the most recent AlphaDeployment for the given serialNo on the specified area
     *
     * @param areaId Id of the area
     * @param serialNo SerialNo of the alpha
     * @return Matching AlphaDeployment or null if nothing was found
     */
    public AlphaDeployment findLatestAlphaDeploymentForAreaAndSerialNo(int areaId, int serialNo);

    /**
     * Gets the active alpha deployments for a project.
     *
     * @param projectId Id of the project
     * @return Currently active/deployed alpha deployments in the specified project.
     */
    public List<AlphaDeployment> findCurrentAlphaDeploymentsForProject(int projectId);

    /**
     * Gets the active alpha deployment for a serialNo in the specified project.
     *
     * @param projectId Id of the project
     * @param serialNo SerialNo to find the alpha for.
     * @return AlphaDeployment for the specified serialNo, or null if nothing was found.
     */
    public AlphaDeployment findCurrentAlphaDeploymentForProjectAndSerialNo(int projectId, int serialNo);

    /**
     * Gets the active alpha deployment for a alpha id.
     *
     * @param alphaId The Alpha Id
     * @return AlphaDeployment for the specified alpha id, or null if nothing was found.
     */
    public AlphaDeployment findCurrentAlphaDeploymentForAlpha(int alphaId);

    /**
     * Get the most recent AlphaDeployment for a given Project on a serialNo
     *
     * @param projectId Id of the project
     * @param serialNo SerialNo of the alpha
     * @return Matching AlphaDeploymentModel or null if none was found
     */
    public AlphaDeployment findLatestAlphaDeploymentForProjectAndSerialNo(int projectId, int serialNo);

    /**
     * Finds all alpha deployments for an area
     *
     * @param areaId Id of the area
     * @return List of alpha deployments (possibly empty)
     */
    public List<AlphaDeployment> findAlphaDeploymentsForArea(int areaId);

    /**
     * Gets the number of active alpha deployments for an area
     *
     * @param id The id of the area to get the deployment count for
     * @return The number of currently active/deployed alpha deployments in the specified area
     */
    public long findCurrentAlphaDeploymentsCountForArea(int id);

    /**
     * Gets the number of active alpha deployments for a project
     *
     * @param id The id of the project to get the deployment count for
     * @return The number of currently active/deployed alpha deployments in the specified project
     */
    public long findCurrentAlphaDeploymentsCountForProject(int id);

    /**
     * Gets the number of active alpha deployments for a project
     *
     * @param projectId The id of the project to get the deployment count for
     * @return The number of currently active/deployed alpha deployments in the specified project
     */
    public int findNumDeployedAlphasForProject(int projectId);

    /**
     * Gets the number of active alpha deployments for a project, that have been collected
     *
     * @param projectId The id of the project to get the deployment count for
     * @param from Min time to wait for collection of an alpha
     * @return The number of currently active/deployed alpha deployments in the specified project
     */
    public int findNumCollectedAlphasForProjectSince(int projectId, Date from);

    /**
     * Gets the number of active alpha deployments for an area, that have been collected
     *
     * @param areaId The id of the area to get the deployment count for
     * @param from Min time to wait for collection of an alpha
     * @return The number of currently active/deployed alpha deployments in the specified area
     */
    public int findNumCollectedAlphasForAreaSince(int areaId, Date from);

    /**
     * Gets all alpha deployments of a project
     *
     * @param projectId Id of the project
     * @return List of all alpha deployments of that project
     */
    public List<AlphaDeployment> findAlphaDeploymentsForProject(int projectId);

    /**
     * Gets all alpha deployments for an area, that have been collected since date
     *
     * @param areaId Id of the area
     * @param from Min time to search for collection of alpha for
     * @return List of alpha deployments ids (possibly empty)
     */
    public List<Integer> findCollectedAlphaDeploymentIdsForAreaSince(int areaId, Date from);

    /**
     * Gets all alpha deployments for a project, that have been collected since date
     *
     * @param projectId Id of the project
     * @param from Min time to search for collection of alpha for
     * @return List of alpha deployments ids (possibly empty)
     */
    public List<Integer> findCollectedAlphaDeploymentIdsForProjectSince(int projectId, Date from);

    /**
     * Gets the set of AlphaDeployments that were active at least once in the specified time interval
     *
     * @param serialNo Serial number of alpha that should be selected
     * @param start Start date, at or after which the deployments should have been running.
     * @param end End date, before which the deployments should have been running.
     * @return List of all alpha deployments that were set up for the specified serial number and which were active at least once
     * in the specified time span
     */
    public List<AlphaDeployment> findAlphaDeploymentsForSerialNoOverlappingWithDateRange(int serialNo, Date start, Date end);

    /**
     * Gets the alpha deployments for an area overlapping a given date
     *
     * @param areaId Id of the area
     * @param date Date of interest
     * @return List of AlphaDeployments that were running on the date of interest
     */
    public List<AlphaDeployment> findAlphaDeploymentsForAreaAndDate(int areaId, Date date);

    /**
     * Gets the alpha deployments for an area within a given date range
     *
     * @param areaId Id of the area to get the alpha deployments for
     * @param from Start date of the date range
     * @param to End date of the date range
     * @return List of alpha deployments for the specified area and date range
     */
    public List<AlphaDeployment> findAlphaDeploymentsForAreaInDateRange(int areaId, Date from, Date to);

    /**
     * Gets the alpha deployments for a project overlapping a given date
     *
     * @param projectId Id of the project
     * @param date Date of interest
     * @return List of AlphaDeployments that were running on the date of interest
     */
    public List<AlphaDeployment> findAlphaDeploymentsForProjectAndDate(int projectId, Date date);

    /**
     * Gets the alpha deployments for a project within a given date range
     *
     * @param projectId Id of the project to get the alpha deployments for
     * @param from Start date of the date range
     * @param to End date of the date range
     * @return List of alpha deployments for the specified project and date range
     */
    public List<AlphaDeployment> findAlphaDeploymentsForProjectInDateRange(int projectId, Date from, Date to);

    /**
     * Gets the alpha deployment for an exact deployment time (ms)
     *
     * @param projectId Id of the project
     * @param serialNo SerialNo of the alpha to get the deployment for
     * @param date Exact deployment time of the deployment (use getDeployTime)
     * @return The found AlphaDeployment or null if none was found.
     */
    public AlphaDeployment findAlphaDeploymentForProjectAndSerialNoAtExactDeployTime(int projectId, int serialNo, Date date);
}
