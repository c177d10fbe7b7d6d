/*
 * ORMLite data access for LoggerPicture rows with Integer keys, adding a single-result lookup by
 * deployment id.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerPicture;

import java.sql.SQLException;

public interface LoggerPictureDao extends Dao<LoggerPicture, Integer> {

    public LoggerPicture findLoggerPictureForDeployment(int deploymentId) throws SQLException;
}
