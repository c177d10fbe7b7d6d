/*
 * Reads and deletes per-project setting rows keyed by a property name. Settings can be selected by
 * project alone, by an exact name, by a set of names, or by a dotted name prefix. Each
 * SQLException is logged and rethrown wrapped in a RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;

import eu.alvavan.common.android.model.db.ProjectSetting;
import eu.alvavan.common.android.model.db.dao.ProjectSettingDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectSettingDaoImpl extends RuntimeExceptionDaoEx<ProjectSetting, Integer> implements ProjectSettingDao {

	private static final Logger log = LoggerFactory.getLogger(ProjectSettingDaoImpl.class);

	public ProjectSettingDaoImpl(DatabaseHelper helper, Dao<ProjectSetting, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public List<ProjectSetting> findSettings(int projectId) {
		try {
			// Unlike the other queries in this file, this one runs without a debug log of its
			// statement.
			PreparedQuery<ProjectSetting> query = queryBuilder().where().eq("project_id", projectId).prepare();
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<ProjectSetting> findSettings(int projectId, Collection<String> properties) {
		try {
			// The property names become an IN list, so one query returns all requested settings
			// stored for the project. Names with no stored row are simply absent from the result.
			PreparedQuery<ProjectSetting> query = queryBuilder().where().eq("project_id", projectId).and().in("property", properties).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<ProjectSetting> findSettingsFor(int projectId, String propertyPrefix) {
		try {
			// ".%" is appended to the prefix so LIKE matches names one level down. Prefix "map"
			// finds "map.zoom" and "map.style.color" but not "map" itself or "mapping".
			PreparedQuery<ProjectSetting> query = queryBuilder().where().like("property", propertyPrefix + ".%").and().eq("project_id", projectId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public ProjectSetting findSetting(int projectId, String property) {
		try {
			PreparedQuery<ProjectSetting> query = queryBuilder().where().eq("property", property).and().eq("project_id", projectId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			// queryForFirst gives null when the property is not set for the project.
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void deleteSettings(int projectId) {
		try {
			DeleteBuilder<ProjectSetting, Integer> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("project_id", projectId);
			PreparedDelete<ProjectSetting> query = deleteBuilder.prepare();
			log.debug("Executing query: {}", query.getStatement());
			// The count of removed rows is not returned to the caller.
			delete(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void deleteSettings(int projectId, Collection<String> properties) {
		try {
			List<SelectArg> args = new ArrayList<SelectArg>();
			// Each name is wrapped in a SelectArg, so it is bound as a parameter in the IN list
			// instead of being written into the SQL.
			for (String prop : properties) {
				SelectArg e = new SelectArg();
				e.setValue(prop);
				args.add(e);
			}
			DeleteBuilder<ProjectSetting, Integer> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("project_id", projectId).and().in("property", args);
			PreparedDelete<ProjectSetting> query = deleteBuilder.prepare();
			log.debug("Executing query: {}", query.getStatement());
			delete(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

}
