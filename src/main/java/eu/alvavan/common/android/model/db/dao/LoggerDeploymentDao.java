package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerDeployment;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * ORMLite DAO for LoggerDeployment rows keyed by an Integer id, and every query may throw
 * SQLException from the underlying database.
 */
public interface LoggerDeploymentDao extends Dao<LoggerDeployment, Integer> {
	/**
	 * Returns the number of rows deleted, as ORMLite delete calls do, and the list names the ids
	 * that select which deployments go.
	 */
	public int deleteAllDeploymentsAssociatedToMeasList(
			List<Integer> activeLocalNetworkIds) throws SQLException;

	/**
	 * Returns the number of rows deleted, and the deployments tied to the listed ids are the ones
	 * kept.
	 */
	public int deleteAllDeploymentsExcludingList(
			List<Integer> activeLocalNetworkIds) throws SQLException;

	/**
	 * Returns a single deployment, so callers must handle a null result when nothing matches.
	 */
	public LoggerDeployment findCurrentLoggerDeploymentForAreaAndSerialNo(
			int areaId, int serialNo) throws SQLException;

	/**
	 * Returns one deployment even though the list variant for the same logger also exists, so
	 * callers expecting several should use that one.
	 */
	public LoggerDeployment findCurrentLoggerDeploymentForLogger(int loggerId)
			throws SQLException;

	/**
	 * Returns the current LoggerDeployment for a loggerId and a project.
	 * 
	 * @param loggerId
	 * @param projectId
	 * @return
	 * @throws SQLException
	 */
	public LoggerDeployment findCurrentLoggerDeploymentForLoggerAndProject(
			int loggerId, int projectId) throws SQLException;

	/**
	 * Project-scoped twin of the area lookup by serial number, and the result may be null.
	 */
	public LoggerDeployment findCurrentLoggerDeploymentForProjectAndSerialNo(
			int projectId, int serialNo) throws SQLException;

	/**
	 * Returns a long count, which matches the type ORMLite count queries return.
	 */
	public long findCurrentLoggerDeploymentsCountForArea(int areaId)
			throws SQLException;

	public long findCurrentLoggerDeploymentsCountForProject(int projectId)
			throws SQLException;

	public List<LoggerDeployment> findCurrentLoggerDeploymentsForArea(int areaId)
			throws SQLException;

	public List<LoggerDeployment> findCurrentLoggerDeploymentsForLogger(
			int loggerId) throws SQLException;

	public List<LoggerDeployment> findCurrentLoggerDeploymentsForProject(
			int projectId) throws SQLException;

	/**
	 * Returns ids only, so callers load the full rows separately if needed.
	 */
	public List<Integer> findCollectedLoggerDeploymentIdsForProjectSince(
			int projectId, Date since) throws SQLException;

	public List<Integer> findCollectedLoggerDeploymentIdsForAreaSince(
			int areaId, Date since) throws SQLException;

	/**
	 * Unlike the current lookup, this one is not limited to current deployments.
	 */
	public LoggerDeployment findLatestLoggerDeploymentForAreaAndSerialNo(
			int areaId, int serialNo) throws SQLException;

	public LoggerDeployment findLatestLoggerDeploymentForProjectAndSerialNo(
			int projectId, int serialNo) throws SQLException;

	/**
	 * Matches only a deployment whose deploy time equals the given date, while the AtTime variant
	 * below is documented to return null when none exists.
	 */
	public LoggerDeployment findLoggerDeploymentForProjectAndSerialNoAtExactDeployTime(
			int projectId, int serialNo, Date date) throws SQLException;

	/**
	 * Find a logger deployment for a project and serial number.
	 * 
	 * @param projectId
	 * @param serialNo
	 * @param date
	 *            The date.
	 * @return The LoggerDeployment or {@code null} if no deployment exists.
	 * @throws SQLException
	 */
	public LoggerDeployment findLoggerDeploymentForProjectAndSerialNoAtTime(
			int projectId, int serialNo, Date date) throws SQLException;

	/**
	 * The alpha id is passed through as it stands.
	 */
	public List<LoggerDeployment> findLoggerDeploymentsForAlpha(int alphaId)
			throws SQLException;

	public List<LoggerDeployment> findLoggerDeploymentsForArea(int areaId)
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
	public List<LoggerDeployment> findLoggerDeploymentsForAreaAndDate(int areaId,
			Date date) throws SQLException;

	/**
	 * The inclusivity of the range bounds is decided by the implementation.
	 */
	public List<LoggerDeployment> findLoggerDeploymentsForAreaInDateRange(int areaId,
			Date startDate, Date endDate) throws SQLException;

	/**
	 * Finds all logger deployments for a list of measurement ids.
	 * 
	 * @param measurementIds
	 * @return
	 * @throws SQLException
	 */
	public List<LoggerDeployment> findLoggerDeploymentsForMeasurementIds(
			Collection<Integer> measurementIds) throws SQLException;

	public List<LoggerDeployment> findLoggerDeploymentsForPipeNode(
			int pipeNodeId) throws SQLException;

	public List<LoggerDeployment> findLoggerDeploymentsForProject(int projectId)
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
	public List<LoggerDeployment> findLoggerDeploymentsForProjectAndDate(int projectId,
			Date date) throws SQLException;

	/**
	 * Return deployments for a project at a certain time
	 * 
	 * @param projectId
	 * @param time
	 *            Not optional
	 * @return
	 * @throws SQLException
	 */
	public List<LoggerDeployment> findLoggerDeploymentsForProjectAndTime(int projectId,
			Date time) throws SQLException;

	public List<LoggerDeployment> findLoggerDeploymentsForProjectInDateRange(int projectId,
			Date startDate, Date endDate) throws SQLException;

	public List<LoggerDeployment> findLoggerDeploymentsForRepeater(int repeaterId)
			throws SQLException;

	/**
	 * Selects by serial number across all projects and areas, for overlap checks.
	 */
	public List<LoggerDeployment> findLoggerDeploymentsForSerialNoOverlappingWithDateRange(
			int serialNo, Date startDate, Date endDate) throws SQLException;

	/**
	 * Return deployments for an area at a certain time
	 * 
	 * @param areaId
	 * @param time
	 *            Not optional
	 * @return
	 * @throws SQLException
	 */
	public List<LoggerDeployment> findLoggerDeploymentsForAreaAndTime(int areaId,
			Date time) throws SQLException;

	/**
	 * Returns a Date, which may be null when the project has no deployments.
	 */
	public Date findMaxDeploymentDateForProject(int projectId)
			throws SQLException;

	public Date findMinDeploymentDateForProject(int projectId)
			throws SQLException;

	/**
	 * Returns int here, while the current counts above return long.
	 */
	public int findNumCollectedLoggersForAreaSince(int areaId, Date since)
			throws SQLException;

	public int findNumCollectedLoggersForProjectSince(int projectId, Date since)
			throws SQLException;

	public int findNumDeployedLoggersForProject(int projectId)
			throws SQLException;

}
