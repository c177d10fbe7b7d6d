package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.RepeaterMeasurement;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * ORMLite DAO for RepeaterMeasurement rows keyed by an Integer id.
 */
public interface RepeaterMeasurementDao extends Dao<RepeaterMeasurement, Integer> {

	/**
	 * Returns a Date, which may be null when the deployment has no measurements.
	 */
	public Date findMaxMeasurementDateForRepeaterDeployment(int repeaterDeploymentId)
			throws SQLException;

	/**
	 * Returns one measurement, and the result may be null.
	 */
	public RepeaterMeasurement findMeasurementForRepeaterDeploymentAndDate(
			int repeaterDeploymentId, Date date) throws SQLException;

	/**
	 * Bounded by the measurement time and the current time.
	 */
	public RepeaterMeasurement findMeasurementForRepeaterDeploymentInTimeSlot(
			int repeaterDeploymentId, Date measurementTime, Date currentTime) throws SQLException;

	/**
	 * Returns measurements for an area.
	 * 
	 * @param areaId
	 * @param date
	 * @return
	 * @throws SQLException
	 */
	public List<RepeaterMeasurement> findMeasurementsForAreaAndDate(int areaId, Date date)
			throws SQLException;

	/**
	 * Find measurements for an area at a certain time slot.
	 * 
	 * @param areaId
	 * @param measurementTime
	 * @param currentTime
	 * @return
	 * @throws SQLException
	 */
	public List<RepeaterMeasurement> findMeasurementsForAreaInTimeSlot(int areaId,
			Date measurementTime, Date currentTime) throws SQLException;

	/**
	 * Returns measurements for a project at a certain date (null if all
	 * measurements) for all areas.
	 * 
	 * @param projectId
	 * @param date
	 *            Optional
	 * @return
	 * @throws SQLException
	 */
	public List<RepeaterMeasurement> findMeasurementsForProjectAndDate(int projectId, Date date)
			throws SQLException;

	/**
	 * Find all measurements for a repeater deployment between a given start and end date.
	 * 
	 * @param repeaterDeploymentId
	 *            The repeater deployment id.
	 * @param startDate
	 *            The start date.
	 * @param endDate
	 *            The end date.
	 * @return A list of measurements. Maybe empty.
	 * @throws SQLException
	 */
	public List<RepeaterMeasurement> findMeasurementsForRepeaterDeploymentBetweenDates(
			int repeaterDeploymentId, Date startDate, Date endDate) throws SQLException;

}
