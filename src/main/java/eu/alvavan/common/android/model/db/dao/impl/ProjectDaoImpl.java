/*
 * Finds a project by its name or by its zsNetId and returns the first match or null. Each
 * SQLException is logged and rethrown as a RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;

import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.db.dao.ProjectDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectDaoImpl extends RuntimeExceptionDaoEx<Project, Integer> implements ProjectDao {

	private static final Logger log = LoggerFactory.getLogger(ProjectDaoImpl.class);

	public ProjectDaoImpl(DatabaseHelper helper, Dao<Project, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public Project findProjectForName(String name) {
		try {
			// The name goes into a SelectArg, so it is sent as a bound parameter and not pasted
			// into the SQL text. Quotes in a name therefore cannot break the statement.
			SelectArg nameArg = new SelectArg();
			nameArg.setValue(name);
			PreparedQuery<Project> query = queryBuilder().where().eq("name", nameArg).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Project findProjectForZSNetId(int zsNetId) {

		try {
			SelectArg nameArg = new SelectArg();
			// The id is bound through a SelectArg in the same way as the name lookup.
			nameArg.setValue(zsNetId);
			PreparedQuery<Project> query = queryBuilder().where().eq("zsNetId", nameArg).prepare();
			log.debug("Executing query: {}", query.getStatement());
			// If several projects share this id, only the first row the database returns comes
			// back.
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
}
