package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Event;
import eu.alvavan.common.android.model.db.MeasurementEventEntry;

import java.sql.SQLException;
import java.util.List;

/**
 * A repository interface for Entry objects.
 * 
 */
public interface MeasurementEventEntryDao extends Dao<MeasurementEventEntry, Integer> {

    /**
     * Returns entry for measurement
     * 
     * @param measurementId
     * @return
     * @throws SQLException
     */
    public Event findEventForMeasurement(int measurementId) throws SQLException;

    /**
     * Reverse of findEventForMeasurement, returning the join entries rather than the measurements
     * themselves.
     */
    public List<MeasurementEventEntry> findMeasurementEntriesForEvent(int eventId) throws SQLException;

}
