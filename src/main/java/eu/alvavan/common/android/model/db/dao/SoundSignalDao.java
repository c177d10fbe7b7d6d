package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.SoundSignal;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * ORMLite DAO for SoundSignal rows keyed by an Integer id.
 */
public interface SoundSignalDao extends Dao<SoundSignal, Integer> {

    /**
     * Find sound signals for an area in a time slot.
     *
     * @param areaId
     * @param measurementTime
     * @param currentTime
     * @return
     * @throws SQLException
     */
    public List<SoundSignal> findSoundSignalsForAreaInTimeSlot(int areaId, Date measurementTime, Date currentTime)
            throws SQLException;

    /**
     * Find sound signals for a project in a time slot.
     *
     * @param projectId
     * @param measurementTime
     * @param currentTime
     * @return
     * @throws SQLException
     */
    public List<SoundSignal> findSoundSignalsForProjectInTimeSlot(int projectId, Date measurementTime, Date currentTime)
            throws SQLException;

    /**
     * Find sound signals for a project.
     *
     * @param projectId
     * @param currentTime
     * @return
     * @throws SQLException
     */
    public List<SoundSignal> findSoundSignalsForProjectInTimeSlot(int projectId, Date currentTime) throws SQLException;

}
