/*
 * Looks up Area rows of a project: all of its areas, or one area matched by name or by id within
 * that project. Each method logs the prepared statement and turns an SQLException into a logged
 * RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.dao.AreaDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AreaDaoImpl extends RuntimeExceptionDaoEx<Area, Integer> implements AreaDao {

	private static final Logger log = LoggerFactory.getLogger(AreaDaoImpl.class);
	
	public AreaDaoImpl(DatabaseHelper helper, Dao<Area, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public List<Area> findAreasForProject(int projectId) {
		try {
			PreparedQuery<Area> query = queryBuilder()
					.where()
					.eq("project_id", projectId)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public Area findAreaForProjectAndName(int projectId, String name) {
		try {
			// The name goes in through a SelectArg, so the statement holds a ? placeholder and the
			// value is bound when the query runs. The logged statement therefore shows the
			// placeholder, not the name.
			SelectArg arg = new SelectArg();
			arg.setValue(name);
			PreparedQuery<Area> query = queryBuilder()
					.where()
					.eq("name", arg).and().eq("project_id", projectId)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Area findAreaForProjectAndID(int projectId, int areaId) {
		try {
			PreparedQuery<Area> query = queryBuilder()
					.where()
					.eq("id", areaId).and().eq("project_id", projectId)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

}
