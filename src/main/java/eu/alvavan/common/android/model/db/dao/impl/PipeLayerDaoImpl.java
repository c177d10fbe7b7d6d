/*
 * Finds the pipe layers of a project, either all of them or one by name, and logs each
 * SQLException before rethrowing it as a RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.PipeLayer;
import eu.alvavan.common.android.model.db.dao.PipeLayerDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeLayerDaoImpl extends RuntimeExceptionDaoEx<PipeLayer, Integer> implements PipeLayerDao {
	private static final Logger log = LoggerFactory.getLogger(PipeLayerDaoImpl.class);

	public PipeLayerDaoImpl(DatabaseHelper databaseHA, Dao<PipeLayer, Integer> centralDao) {
		super(databaseHA, centralDao);
	}

	@Override
	public List<PipeLayer> findPipeLayersForProject(int projectId) {
		try {
			PreparedQuery<PipeLayer> query = queryBuilder().where().eq("project_id", projectId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public PipeLayer findPipeLayerForProjectAndName(int projectId, String name) {
		try {
			// The name must match exactly within the project. queryForFirst yields null when
			// nothing matches and only the first row when several layers share the name.
			PreparedQuery<PipeLayer> query = queryBuilder().where().eq("name", name).and().eq("project_id", projectId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
}
