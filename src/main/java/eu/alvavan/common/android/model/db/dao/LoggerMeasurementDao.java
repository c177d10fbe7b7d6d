package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Measurement;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * ORMLite DAO for logger Measurement rows keyed by an Integer id.
 */
public interface LoggerMeasurementDao extends Dao<Measurement, Integer> {

    /**
     * Returns the number of rows deleted, and measurements tied to the listed ids are kept.
     */
    public int deleteAllMeasurementsExcludingList(List<Integer> activeLocalNetworkIds) throws SQLException;

    /**
     * Takes no scope argument, so it searches every project.
     */
    List<Measurement> findListeningMeasurementsWithOutEvents() throws SQLException;

    /**
     * Returns null when the deployment has no measurements, in the same way as the project
     * variants documented below.
     */
    public Date findMaxMeasurementDateForLoggerDeployment(int loggerDeploymentId) throws SQLException;

    public Date findMinMeasurementDateForLoggerDeployment(int loggerDeploymentId) throws SQLException;

    /**
     * Matches a single date and returns one measurement, so the result may be null.
     */
    public Measurement findMeasurementForLoggerDeploymentAndDate(int loggerDeploymentId, Date date) throws SQLException;

    /**
     * Takes the measurement time together with the current time as the bounds of the slot.
     */
    public Measurement findMeasurementForLoggerDeploymentInTimeSlot(int loggerDeploymentId, Date measurementTime,
                                                                    Date currentTime) throws SQLException;

    /**
     * Returns a long count, in the ORMLite count style.
     */
    public long findMeasurementsCountForProject(int projectId) throws SQLException;

    /**
     * Returns measurements for an area
     *
     * @param areaId
     * @return
     * @throws SQLException
     */
    public List<Measurement> findMeasurementsForArea(int areaId) throws SQLException;

    /**
     * Returns measurements for an area at a certain date (null if all
     * measurements)
     *
     * @param areaId
     * @param date   Optional
     * @return
     * @throws SQLException
     */
    public List<Measurement> findMeasurementsForAreaAndDate(int areaId, Date date) throws SQLException;

    /**
     * Find measurements for an area at a certain time slot
     *
     * @param areaId
     * @param measurementTime
     * @param currentTime
     * @return
     * @throws SQLException
     */
    public List<Measurement> findMeasurementsForAreaInTimeSlot(int areaId, Date measurementTime, Date currentTime)
            throws SQLException;

    /**
     * Find all measurements for a list of ids
     *
     * @param ids
     * @return
     * @throws SQLException
     */
    public List<Measurement> findMeasurementsForIds(Collection<Integer> ids) throws SQLException;

    /**
     * Find all measurements for a logger deployment between a given start and end date.
     *
     * @param loggerDeploymentId The logger deployment id.
     * @param startDate          The start date.
     * @param endDate            The end date.
     * @return A list of measurements. Maybe empty.
     * @throws java.sql.SQLException
     */
    public List<Measurement> findMeasurementsForLoggerDeploymentBetweenDates(int loggerDeploymentId, Date startDate,
                                                                             Date endDate) throws SQLException;

    /**
     * Returns measurements for a project for all areas.
     *
     * @param projectId
     * @return
     * @throws SQLException
     */
    public List<Measurement> findMeasurementsForProject(int projectId) throws SQLException;

    /**
     * Returns measurements for a project at a certain date (null if all
     * measurements) for all areas.
     *
     * @param projectId
     * @param date      Optional
     * @return
     * @throws SQLException
     */
    public List<Measurement> findMeasurementsForProjectAndDate(int projectId, Date date) throws SQLException;

	/**
	 * Returns the biggest existing measurement time for the project.
	 * @param projectId The project to search for.
	 * @return Date if a measurement exists, null otherwise.
	 * @throws SQLException If db operation fails.
	 */
	Date findMaxMeasurementDateForProject(int projectId) throws SQLException;

	/**
	 * Returns the smallest existing measurement time for the project.
	 * @param projectId The project to search for.
	 * @return Date if a measurement exists, null otherwise.
	 * @throws SQLException If db operation fails.
	 */
	Date findMinMeasurementDateForProject(int projectId) throws SQLException;

	/**
	 * Returns the biggest existing measurement time for the project.
	 * @param projectId The project to search for.
	 * @return Date if a measurement exists, null otherwise.
	 * @throws SQLException If db operation fails.
	 */
	Date findMaxMeasurementDateForProjectWithNullLeakScore(int projectId) throws SQLException;

	/**
	 * Returns the smallest existing measurement time for the project.
	 * @param projectId The project to search for.
	 * @return Date if a measurement exists, null otherwise.
	 * @throws SQLException If db operation fails.
	 */
	Date findMinMeasurementDateForProjectWithNullLeakScore(int projectId) throws SQLException;

	/**
	 * Area-scoped counterpart of the project max and min date lookups, which are documented to
	 * return null when no measurement exists.
	 */
	Date findMaxMeasurementDateForArea(int areaId) throws SQLException;

	Date findMinMeasurementDateForArea(int areaId) throws SQLException;
}
