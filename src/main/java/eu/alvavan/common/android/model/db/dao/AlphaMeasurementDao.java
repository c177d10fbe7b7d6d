package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.AlphaMeasurement;

import java.util.Date;
import java.util.List;

/**
 * Measurement queries for alpha deployments. Time slots include "from" and exclude "to". The
 * per-date area and project queries widen the interval to the whole day and keep the maximum
 * levels for each alpha.
 */
public interface AlphaMeasurementDao extends Dao<AlphaMeasurement,Integer> {
    /**
     * Gets the measurementModel belonging to the AlphaDeployment active when the date of interest was reached
     *
     * @param alphaDeploymentId Id of the AlphaDeployment that was active when then date of interest was reached
     * @param date Date of interest, at or after which the measurement model was recorded
     * @return AlphaMeasurement that was executed when the Alpha was running at the specified time, or null if
     * none was found.
     */
    public AlphaMeasurement findMeasurementForAlphaDeploymentAndDate(int alphaDeploymentId, Date date);

    /**
     * Gets the measurement for an alpha deployment in the specified time slot
     *
     * @param alphaDeploymentId Id of the alpha deployment
     * @param from Min time from which the measurement should be returned (at or after)
     * @param to Max time from until the measurement should be returned (before)
     * @return Measurement model for that alpha deployment in the specified time slot or null if none was found.
     */
    public AlphaMeasurement findMeasurementForAlphaDeploymentInTimeSlot(int alphaDeploymentId, Date from, Date to);

    /**
     * Gets the measurementModel belonging to the AlphaDeployment between two dates.
     *
     * @param alphaDeploymentId Id of the AlphaDeployment that was active when then date of interest was reached
     * @param from Date from which onwards the measurement models should be taken from
     * @param to Date to which the measurements should be selected
     * @return List of measurements that were executed when the Alpha was itermittently being
     * run within the specified dates, may return an empty list.
     */
    public List<AlphaMeasurement> findMeasurementsForAlphaDeploymentBetweenDates(
            int alphaDeploymentId, Date from, Date to);

    /**
     * Gets the measurements for an area that were read out within a specified time slot.
     * Takes the last values read out, which might go beyond the interval length.
     *
     * @param areaId Id of the area to get the measurements for
     * @param from Min time from which the measured model should be returned (at or after)
     * @param to Max time from until the measured models should be returned (before)
     * @return List of measured values in the specified time slot, for each alpha.
     */
    public List<AlphaMeasurement> findMeasurementsForAreaInTimeSlot(int areaId, Date from, Date to);

    /**
     * Gets the measured models for an area ignoring the interval.
     * The interval is cut to the day that date is in
     * with max values for the three levels selected
     *
     * @param areaId Id of the area to get the measurements for
     * @param date Date of interest
     * @return List of measured models at that date, for each alpha active in the area
     */
    public List<AlphaMeasurement> findMeasurementsForAreaAndDate(int areaId, Date date);

    /**
     * Gets the measured models for a project ignoring the interval.
     * The interval is cut to the day that date is in with max
     * values for the three levels selected
     *
     * @param projectId Id of the project to get the measurements for
     * @param date Date of interest
     * @return List of measured models at that date, for each alpha active in the project at that time
     */
    public List<AlphaMeasurement> findMeasurementsForProjectAndDate(int projectId, Date date);

    /**
     * Finds the date of the most recent measurement for an alpha deployment
     *
     * @param alphaDeploymentId Id of the deployment to get the measurement date for
     * @return Date of the most recent measurement
     */
    public Date findMaxMeasurementDateForAlphaDeployment(int alphaDeploymentId);
}
