/*
 * Reads events for an area or a project within a time window, asking the event DAO on each call
 * through SelectionModel and fixing the interface's time type to Date.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.db.Event;
import eu.alvavan.common.android.model.selection.SelectionModel;

import java.util.Date;
import java.util.List;

public class EventService implements eu.alvavan.common.data.repository.ReportAccess<Date> {

    /**
     * The window semantics, such as whether the end is inclusive, come from the DAO query.
     */
    @Override
    public List<Event> getAreaEvents(int areaId, Date startTime, Date endTime) {
        return SelectionModel.getDatabaseManager().getDb().getEventDao().findEventsForAreaInTimeSlot(areaId,
                startTime, endTime);
    }

    @Override
    public List<Event> getProjectEvents(int projectId, Date startTime, Date endTime) {
        return SelectionModel.getDatabaseManager().getDb().getEventDao().findEventsForProjectInTimeSlot(projectId,
                startTime, endTime);
    }
}
