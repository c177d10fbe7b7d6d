/*
 * ORMLite data access for LoggerSetEntry rows with Integer keys, plus one lookup that combines a
 * device set name and a logger id.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerSetEntry;

import java.sql.SQLException;

public interface LoggerSetEntryDao extends Dao<LoggerSetEntry, Integer> {

    public LoggerSetEntry findEntryForDeviceSetNameAndLoggerId(String setName, int loggerId)
            throws SQLException;

}
