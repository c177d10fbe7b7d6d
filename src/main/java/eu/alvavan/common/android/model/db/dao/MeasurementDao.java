/*
 * Declares the measurement lookups on top of ORMLite's generic Dao with Integer ids. The lookups
 * are scoped by logger deployment, area or project, and by exact date, date range or start-time
 * slot. Some return date bounds or counts instead of rows, and several return rows typed as
 * SoundSignal2<Date, Date>, which Measurement rows satisfy.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface MeasurementDao extends Dao<Measurement, Integer> {

	/**
	 * Returns a single measurement or null, even when several rows share the deployment and date.
	 */
	Measurement findMeasurementForLoggerDeploymentAndDate(int loggerDeploymentId, Date measDate);

	long findMeasurementsCountForProject(int projectId);

	Date findMinMeasurementDateForProject(int projectId);

	Date findMaxMeasurementDateForProject(int projectId);

	List<Measurement> findMeasurementsForLoggerDeploymentBetweenDates(int loggerDeploymentId,
			Date startDate, Date endDate);

	List<Measurement> findMeasurementsForProjectAndDate(int projectId, Date measurementDate);

	List<? extends SoundSignal2<Date, Date>> findMeasurementsForAreaInTimeSlot(int areaId, Date startTime,
			Date endTime);

	/**
	 * Returns at most one signal, the one starting latest within the slot, or null when the slot
	 * is empty.
	 */
	SoundSignal2<Date, Date> findMeasurementForLoggerDeploymentInTimeSlot(int loggerDeploymentId,
			Date startTime, Date endTime);
	
	Date findMinMeasurementDateForArea(int areaId);
		
	Date findMaxMeasurementDateForArea(int areaId);

	List<Measurement> findMeasurementsForArea(int areaId);

	List<Measurement> findMeasurementsForAreaAndDate(int areaId, Date measurementDate);

	List<Measurement> findMeasurementsForProject(int projectId);
	
	Date findMinMeasurementDateForLoggerDeployment(int loggerDeploymentId);
		
	Date findMaxMeasurementDateForLoggerDeployment(int loggerDeploymentId);

	List<? extends SoundSignal2<Date, Date>> findListeningMeasurementsWithOutEvents();

	List<? extends SoundSignal2<Date, Date>> findMeasurementsForIds(Collection<Integer> measurementIds);

	Date findMinMeasurementDateForProjectWithNullLeakScore(int selectedProjectId);
	
	Date findMaxMeasurementDateForProjectWithNullLeakScore(int selectedProjectId);

	/**
	 * Removes every measurement whose id is not in the list and returns how many rows were
	 * removed.
	 */
	int deleteAllMeasurementsExcludingList(List<Integer> i_list);
}
