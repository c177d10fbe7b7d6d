/*
 * Finds the LoggerSetEntry that links a logger id to a device set chosen by name. A DeviceSet
 * builder filtered on name is joined into the entry query, and logger_id is tested on the entry
 * itself.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import eu.alvavan.common.android.model.db.DeviceSet;
import eu.alvavan.common.android.model.db.LoggerSetEntry;
import eu.alvavan.common.android.model.db.dao.LoggerSetEntryDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger Set Entry Dao Implementation.
 *
 */
public class LoggerSetEntryDaoImpl extends RuntimeExceptionDaoEx<LoggerSetEntry, Integer> implements
    LoggerSetEntryDao
{
  private static final Logger log = LoggerFactory.getLogger(LoggerSetEntryDaoImpl.class);

  public LoggerSetEntryDaoImpl(DatabaseHelper databaseHelper, Dao<LoggerSetEntry, Integer> innerDao)
  {
    super(databaseHelper, innerDao);
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerSetEntryDao#findEntryForDeviceSetNameAndLoggerId(java.lang.String, int)
   */
  @Override
  public LoggerSetEntry findEntryForDeviceSetNameAndLoggerId(String setName, int loggerId)
  {

    try {

      // The set name travels as a SelectArg, a bound parameter, so quotes or other SQL characters
      // in the name can't change the statement.
      SelectArg setNameArg = new SelectArg();
      setNameArg.setValue(setName);

      QueryBuilder<DeviceSet, Integer> deviceSetQb = getHelper().getDeviceSetDao().queryBuilder();
      deviceSetQb.where().eq("name", setNameArg);

      // The join keeps only entries whose device set has the given name; the logger_id condition
      // then narrows them to one logger.
      PreparedQuery<LoggerSetEntry> query = queryBuilder().join(deviceSetQb).where()
          .eq("logger_id", loggerId).prepare();
      log.debug("Executing query: {}", query.getStatement());
      // Returns null if no entry matches; if several match, only the first in database order is
      // returned.
      return queryForFirst(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }

  }

}
