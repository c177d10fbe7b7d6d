/*
 * ORMLite data access for RepeaterDeployment rows with Integer keys, layering many finders over
 * the generic operations. Most finders come in parallel pairs scoped by area or by project:
 * current deployments, latest and current deployment per serial number, counts of current and
 * collected repeaters, date and date-range queries, and loads. Every added method declares
 * SQLException, so callers handle database failure on each call.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.RepeaterDeployment;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface RepeaterDeploymentDao extends Dao<RepeaterDeployment, Integer> {

	/**
	 * Returns deployment ids rather than entities, with the area counterpart of the project-scoped
	 * method below.
	 */
	public List<Integer> findCollectedRepeaterDeploymentIdsForAreaSince(int areaId, Date since)
			throws SQLException;

	public List<Integer> findCollectedRepeaterDeploymentIdsForProjectSince(int projectId,
			Date since) throws SQLException;

	/**
	 * Finds all current deployments for an area.
	 * 
	 * @param areaId
	 * @return
	 * @throws SQLException
	 */
	public List<RepeaterDeployment> findCurrentConnectedRepeaterDeploymentsForArea(Integer areaId)
			throws SQLException;

	/**
	 * Single-result counterpart of the list finders, keyed by serial number within one area.
	 */
	public RepeaterDeployment findCurrentRepeaterDeploymentForAreaAndSerialNo(int areaId,
			int serialNo) throws SQLException;

	public RepeaterDeployment findCurrentRepeaterDeploymentForProjectAndSerialNo(int projectId,
			int serialNo) throws SQLException;

	/**
	 * Keyed by the repeater's own id rather than by a serial number.
	 */
	public RepeaterDeployment findCurrentRepeaterDeploymentForRepeater(int repeaterId)
			throws SQLException;

	/**
	 * Counts come back as long here, while the findNum methods below return int.
	 */
	public long findCurrentRepeaterDeploymentsCountForArea(int areaId) throws SQLException;

	public long findCurrentRepeaterDeploymentsCountForProject(int projectId) throws SQLException;

	public List<RepeaterDeployment> findCurrentRepeaterDeploymentsForArea(int areaId)
			throws SQLException;

	public List<RepeaterDeployment> findCurrentRepeaterDeploymentsForProject(int projectId)
			throws SQLException;

	public RepeaterDeployment findLatestRepeaterDeploymentForAreaAndSerialNo(int areaId,
			int serialNo) throws SQLException;

	public RepeaterDeployment findLatestRepeaterDeploymentForProjectAndSerialNo(int projectId,
			int serialNo) throws SQLException;

	public int findNumCollectedRepeatersForAreaSince(int areaId, Date since) throws SQLException;

	public int findNumCollectedRepeatersForProjectSince(int projectId, Date since)
			throws SQLException;

	public int findNumDeployedRepeatersForProject(int projectId) throws SQLException;

	/**
	 * Matches an exact deploy time, whereas the Date on the ProjectAndDate and AreaAndDate list
	 * finders is marked optional in their comments.
	 */
	public RepeaterDeployment findRepeaterDeploymentForProjectAndSerialNoAtExactDeployTime(
			int projectId, int serialNo, Date date) throws SQLException;

	/**
	 * Scoped by an alpha id, the only finder in this interface using that key.
	 */
	public List<RepeaterDeployment> findRepeaterDeploymentsForAlpha(int alphaId)
			throws SQLException;

	/**
	 * areaId is a boxed Integer here, so null can be passed; handing a null Integer to the
	 * int-keyed overloads instead throws NullPointerException on unboxing before the call.
	 */
	public List<RepeaterDeployment> findRepeaterDeploymentsForArea(Integer areaId)
			throws SQLException;

	/**
	 * Return deployments for a project at a certain date (null if unique
	 * deployment) for a specific area
	 * 
	 * @param areaId
	 * @param date
	 *            Optional
	 * @return
	 * @throws SQLException
	 */
	public List<RepeaterDeployment> findRepeaterDeploymentsForAreaAndDate(int areaId, Date date)
			throws SQLException;

	public List<RepeaterDeployment> findRepeaterDeploymentsForAreaInDateRange(int areaId,
			Date startDate, Date endDate) throws SQLException;

	/**
	 * Takes a boxed Integer project id, like findRepeaterDeploymentsForArea.
	 */
	public List<RepeaterDeployment> findRepeaterDeploymentsForProject(Integer projectId)
			throws SQLException;

	/**
	 * Return deployments for a project at a certain date (null if all
	 * deployments)
	 * 
	 * @param projectId
	 * @param date
	 *            Optional
	 * @return
	 * @throws SQLException
	 */
	public List<RepeaterDeployment> findRepeaterDeploymentsForProjectAndDate(int projectId,
			Date date) throws SQLException;

	/**
	 * Takes both ends of the range as Dates, in contrast to the single optional Date of the
	 * ProjectAndDate finder.
	 */
	public List<RepeaterDeployment> findRepeaterDeploymentsForProjectInDateRange(int projectId,
			Date startDate, Date endDate) throws SQLException;

	/**
	 * Keyed by serial number alone, with no area or project, so its result is not limited to one
	 * scope.
	 */
	public List<RepeaterDeployment> findRepeaterDeploymentsForSerialNoOverlappingWithDateRange(
			int serialNo, Date startDate, Date endDate) throws SQLException;

	public List<RepeaterDeployment> loadRepeaterDeploymentsForArea(int areaId) throws SQLException;

	public List<RepeaterDeployment> loadRepeaterDeploymentsForProject(int projectId)
			throws SQLException;

}
