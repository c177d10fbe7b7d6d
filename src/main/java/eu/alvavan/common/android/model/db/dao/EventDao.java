package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Event;

import java.util.Date;
import java.util.List;

/**
 * Event queries by area or project, either over all time or limited to a range between minTime and
 * maxTime.
 */
public interface EventDao extends Dao<Event,Integer> {
    /**
     * Finds all events in a timeslot for an area.
     *
     * @param areaId Id of the area
     * @param minTime mintime to select
     * @param maxTime maxtime to select
     * @return List of events for that area within the specified time slot.
     */
    public List<Event> findEventsForAreaInTimeSlot(int areaId, Date minTime, Date maxTime);

    /**
     * Finds all events for an area.
     *
     * @param areaId Id of the area.
     * @return List of all events for that area
     */
    public List<Event> findEventsForArea(int areaId);

    /**
     * Finds all events for a project.
     *
     * @param projectId Id of the project.
     * @return List of all events for that project
     */
    public List<Event> findEventsForProject(int projectId);

    /**
     * Finds all events in a timeslot for a project.
     *
     * @param projectId Id of the project
     * @param minTime mintime to select
     * @param maxTime maxtime to select
     * @return List of events for that project within the specified time slot.
     */
    public List<Event> findEventsForProjectInTimeSlot(int projectId, Date minTime, Date maxTime);
}
