/*
 * Reads MeasurementEventEntry rows, which link measurements to events, in two directions: all
 * entries for an event, or the event for a measurement. Each lookup filters on a single foreign
 * key column, and SQL errors are logged and rethrown unchecked.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.Event;
import eu.alvavan.common.android.model.db.MeasurementEventEntry;
import eu.alvavan.common.android.model.db.dao.MeasurementEventEntryDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measurement Event Entry Dao Implementation.
 *
 */
public class MeasurementEventEntryDaoImpl extends RuntimeExceptionDaoEx<MeasurementEventEntry, Integer>
    implements MeasurementEventEntryDao
{
  private static final Logger log = LoggerFactory.getLogger(MeasurementEventEntryDaoImpl.class);

  public MeasurementEventEntryDaoImpl(DatabaseHelper databaseHelper,
      Dao<MeasurementEventEntry, Integer> innerDao)
  {
    super(databaseHelper, innerDao);
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.MeasurementEventEntryDao#findMeasurementEntriesForEvent(int)
   */
  @Override
  public List<MeasurementEventEntry> findMeasurementEntriesForEvent(int eventId)
  {
    try {
      // Filters on the event_id column; the list is empty when the event has no entries.
      PreparedQuery<MeasurementEventEntry> query = queryBuilder().where()
          .eq("event_id", eventId).prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.MeasurementEventEntryDao#findEventForMeasurement(int)
   */
  @Override
  public Event findEventForMeasurement(int measurementId)
  {
    try {
      // Filters on the measurement side of the link; a measurement may appear in more than one
      // entry.
      PreparedQuery<MeasurementEventEntry> query = queryBuilder().where()
          .eq("measurement_id", measurementId).prepare();
      log.debug("Executing query: {}", query.getStatement());
      List<MeasurementEventEntry> entries = query(query);
      // A measurement that no entry references gives null, not an exception.
      if (entries == null || entries.isEmpty()) {
        return null;
      }
      // Only the first entry's event is returned; with no ORDER BY, if entries link the
      // measurement to several events, which one is first depends on the database.
      return entries.get(0).getEvent();
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }

  }
}
