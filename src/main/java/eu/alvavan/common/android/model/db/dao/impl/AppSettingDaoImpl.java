/*
 * Manages application-wide settings stored as rows with a property column and no owner key.
 * Callers can fetch all settings, a named subset, the settings under a dotted prefix, or a single
 * setting. They can also delete everything or a named subset. Statements are logged at debug
 * level, and each SQLException is logged and becomes a RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.AppSetting;
import eu.alvavan.common.android.model.db.dao.AppSettingDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSettingDaoImpl extends RuntimeExceptionDaoEx<AppSetting, Integer> implements AppSettingDao {

	private static final Logger log = LoggerFactory.getLogger(AppSettingDaoImpl.class);
	
	public AppSettingDaoImpl(DatabaseHelper helper,
			Dao<AppSetting, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public List<AppSetting> findSettings() {
		// Delegates to the inherited queryForAll with no filter and no try block.
		return queryForAll();
	}

	@Override
	public List<AppSetting> findSettings(Collection<String> properties) {
		try {
			PreparedQuery<AppSetting> query = queryBuilder()
					.where()
					.in("property", properties)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}
	
	@Override
	public List<AppSetting> findSettingsFor(String prefix) {
		try {
			PreparedQuery<AppSetting> query = queryBuilder()
					.where()
					.like("property", prefix + ".%")
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

	@Override
	public AppSetting findSetting(String property) {
		try {
			PreparedQuery<AppSetting> query = queryBuilder()
					.where()
					.eq("property", property)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			// If several rows share the property name, only the first returned is used.
			return queryForFirst(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

	@Override
	public void deleteSettings() {
		
		try {
			DeleteBuilder<AppSetting, Integer> deleteBuilder = deleteBuilder();
			// The delete is prepared without a WHERE clause, so it removes every app setting row.
			PreparedDelete<AppSetting> delete = deleteBuilder.prepare();
			
			log.debug("Executing query: {}", delete.getStatement());
			delete(delete);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}		
	}
	
	@Override
	public void deleteSettings(Collection<String> properties) {
		try {
			DeleteBuilder<AppSetting, Integer> deleteBuilder = deleteBuilder();
			// Only rows whose property is in the collection are removed, unlike the no-argument
			// overload, which clears the whole table.
			deleteBuilder.where().in("property", properties);
			
			PreparedDelete<AppSetting> delete = deleteBuilder.prepare();
			
			log.debug("Executing query: {}", delete.getStatement());
			delete(delete);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}		
	}

}
