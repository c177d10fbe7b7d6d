package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.CalculationStatus;

import java.util.Date;
import java.util.List;

/**
 * Returns every status row for a project at the given date, possibly more than one.
 */
public interface CalculationStatusDao extends Dao<CalculationStatus,Integer> {
    /**
     * Gets the calculation status for a date
     *
     * @param projectId Id of the project to get the calculation status for
     * @param date Date of the Calculation
     * @return List of rows in the calculation status table for the specified project and date
     */
    public List<CalculationStatus>
            findCalculationStatusesForProjectInTimeSlot(int projectId, Date date);
}
