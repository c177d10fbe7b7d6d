/*
 * Reads Event rows filtered by area or by project, optionally within a time window, and deletes an
 * event together with the logger deployments its measurements point to. Project filters join
 * events to the Area table through the helper's area DAO and put the project_id condition on the
 * area builder, since events are tied to a project only through that join. Each query logs its SQL
 * at debug level and rethrows any SQLException as a RuntimeException after logging it.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Event;
import eu.alvavan.common.android.model.db.MeasurementEventEntry;
import eu.alvavan.common.android.model.db.dao.EventDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import eu.alvavan.common.android.model.db.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose:<br>
 * Database Access for {@link Event}.
 */
public class EventDaoImpl extends RuntimeExceptionDaoEx<Event, Integer> implements EventDao {

    /**
     * Hands the helper and the wrapped ORMLite DAO for Event to the base class; getHelper() below
     * reaches the other DAOs through it.
     */
    public EventDaoImpl(DatabaseHelper helper, Dao<Event, Integer> innerDao) {
        super(helper, innerDao);
    }


    private final static org.slf4j.Logger log = LoggerFactory.getLogger(EventDaoImpl.class);


    @Override
    public List<Event> findEventsForArea(int areaId) {
        try {
            PreparedQuery<Event> preparedQuery = queryBuilder().where().eq("area_id", areaId).prepare();
            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Event> findEventsForProject(int projectId) {
        try {
            QueryBuilder<Area, Integer> areaQB = getHelper().getAreaDao().queryBuilder();
            areaQB.where().eq("project_id", projectId);

            QueryBuilder<Event, Integer> eventQB = queryBuilder();
            // The join links each event to its area over the foreign key between the two tables,
            // so only events whose area passes the project filter are returned.
            eventQB.join(areaQB);

            PreparedQuery<Event> pq = eventQB.prepare();
            log.debug("Executing query: {}", pq.getStatement());
            return query(pq);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Event> findEventsForProjectInTimeSlot(int projectId, Date startTime, Date endTime) {
        try {
            QueryBuilder<Area, Integer> areaQB = getHelper().getAreaDao().queryBuilder();
            areaQB.where().eq("project_id", projectId);

            QueryBuilder<Event, Integer> eventQB = queryBuilder();

            // The window is half-open, createdTime >= startTime and < endTime: with slots 10:00 to
            // 11:00 and 11:00 to 12:00, an event created at exactly 11:00 lands only in the
            // second, so adjacent slots never count it twice.
            eventQB.join(areaQB).where().ge("createdTime", startTime).and().lt("createdTime", endTime);

            PreparedQuery<Event> pq = eventQB.prepare();
            List<Event> results = query(pq);
            // Unlike the plain lookups, the SQL is logged after the query has run, together with
            // the number of rows found.
            log.debug("Found {} events when executing query: {}", results.size(), pq.getStatement());
            return results;
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Event> findEventsForAreaInTimeSlot(int areaId, Date startTime, Date endTime) {
        try {
            QueryBuilder<Event, Integer> eventQB = queryBuilder();
            eventQB.where().eq("area_id", areaId).and().ge("createdTime", startTime).and().lt("createdTime", endTime);

            PreparedQuery<Event> pq = eventQB.prepare();
            List<Event> results = query(pq);
            log.debug("Found {} events when executing query: {}", results.size(), pq.getStatement());
            return results;
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    /*
     * Deletes the event and the logger deployments of its measurements
     *
     * @param eventId - the event ID
     */
    public void deleteEventAndAssociatedData(int eventId) {
        List<Integer> deploymentIds = new ArrayList<Integer>();
        // Deployment ids are gathered before anything is deleted, while the event's measurement
        // entries can still be looked up by its id.
        for (MeasurementEventEntry meEntry : getHelper().getMeasurementEventEntryDao().findMeasurementEntriesForEvent(eventId)) {
            deploymentIds.add(meEntry.getMeasurement().getDeploymentId());
        }

        getHelper().getLoggerDeploymentDao().deleteIds(deploymentIds);
        deleteById(eventId);



    }

}
