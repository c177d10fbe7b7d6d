/*
 * Looks up the single picture attached to a logger deployment by filtering LoggerPicture rows on
 * their loggerDeployment_id column. Checked SQL errors are logged and rethrown unchecked.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.LoggerPicture;
import eu.alvavan.common.android.model.db.dao.LoggerPictureDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger Picture Dao Implementation.
 *
 */
public class LoggerPictureDaoImpl extends RuntimeExceptionDaoEx<LoggerPicture, Integer> implements
    LoggerPictureDao
{
  private static final Logger log = LoggerFactory.getLogger(LoggerPictureDaoImpl.class);

  public LoggerPictureDaoImpl(DatabaseHelper databaseHelper, Dao<LoggerPicture, Integer> innerDao)
  {
    super(databaseHelper, innerDao);
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerPictureDao#findLoggerPictureForDeployment(int)
   */
  @Override
  public LoggerPicture findLoggerPictureForDeployment(int deploymentId)
  {

    try {
      PreparedQuery<LoggerPicture> query = queryBuilder().where()
          .eq("loggerDeployment_id", deploymentId).prepare();
      log.debug("Executing query: {}", query.getStatement());
      // queryForFirst returns the first matching row or null when there is none; with no ORDER BY,
      // if a deployment has several pictures, which one comes first depends on the database.
      return queryForFirst(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }
}
