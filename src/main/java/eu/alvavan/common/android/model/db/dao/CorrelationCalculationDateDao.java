package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.CorrelationCalculationDate;

import java.util.Date;

/**
 * Min and max lookups return null when no date exists. The online flag picks which kind of
 * calculation dates are searched. The delete removes dates for the project between "from" and
 * "to".
 */
public interface CorrelationCalculationDateDao
        extends Dao<CorrelationCalculationDate,Integer> {
    /**
     * Gets the min correlation calculation date for a project
     *
     * @param projectId Id of the project to get calculation date for
     * @param onlineCalculation true if online calculation dates should be searched, false otherwise
     * @return Date or null
     */
    public Date
            findMinCorrelationCalculationDateForProject(int projectId, boolean onlineCalculation);

    /**
     * Gets the max correlation calculation date for a project
     *
     * @param projectId Id of the project to get calculation date for
     * @param onlineCalculation true if online calculation dates should be searched, false otherwise
     * @return Date or null
     */
    public Date
            findMaxCorrelationCalculationDateForProject(int projectId, boolean onlineCalculation);

    /**
     * Checks whether a correlation calculation date is registered for a project at the given date
     *
     * @param projectId Id of the project for which the correlationDate should be checked
     * @param date Date to check if correlation calculation was done at that time.
     * @return true if a calculation date for this project on this date is registered.
     */
    public Boolean containsCalculationDateForProject(int projectId, Date date);

    /**
     * Deletes all calculation dates for the given project from and to date.
     *
     * @param projectId Id of the project for which the calculation dates should be deleted
     * @param from Min date
     * @param to Max date
     */
    public void deleteCorrelationCalculationDatesForProject(int projectId, Date from, Date to);
}
