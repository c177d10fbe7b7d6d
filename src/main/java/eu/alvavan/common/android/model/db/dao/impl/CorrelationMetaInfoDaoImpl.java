/*
 * Reads CorrelationMetaInfo rows through an ORMLite DAO, either for a whole project or for one
 * correlation id. The project lookup chains query builders from meta info through correlation and
 * logger deployment down to area, and only the area builder carries the project filter. Each
 * method prepares its query, logs the SQL at debug level, and on SQLException logs the error and
 * rethrows it wrapped in a RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.CorrelationMetaInfo;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.dao.CorrelationMetaInfoDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO implementation for {@link CorrelationMetaInfo} objects
 */
public class CorrelationMetaInfoDaoImpl extends RuntimeExceptionDaoEx<CorrelationMetaInfo, Integer>
		implements CorrelationMetaInfoDao {

	@SuppressWarnings("hiding")
	private static final Logger log = LoggerFactory.getLogger(CorrelationMetaInfoDaoImpl.class);

	public CorrelationMetaInfoDaoImpl(DatabaseHelper dbHelper, Dao<CorrelationMetaInfo, Integer> dao) {
		super(dbHelper, dao);
	}

	@Override
	public List<CorrelationMetaInfo> findCorrelationMetaInfosForProject(int projectId) {
		try {
			// query deployments in project
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao()
					.queryBuilder();
			areaQb.where().eq("project_id", projectId);

			// Each join is an inner join, so a meta info is returned only when its correlation,
			// deployment and area rows all exist and the area has this project id.
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentQb.join(areaQb);

			// query correlations that are contained in those deployments
			QueryBuilder<Correlation, Integer> correlationQb = getHelper().getCorrelationDao().queryBuilder()
					.join(loggerDeploymentQb);

			// query correlation meta infos of correlations
			QueryBuilder<CorrelationMetaInfo, Integer> correlationMetaInfoQb = queryBuilder()
					.join(correlationQb);

			PreparedQuery<CorrelationMetaInfo> query = correlationMetaInfoQb.prepare();

			log.debug("Executing query: {}", query.getStatement());
			return query(query);

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public CorrelationMetaInfo findCorrelationMetaInfoForCorrelationId(int correlationId) {
		// query meta info that is associated with this correlation
		try {
			PreparedQuery<CorrelationMetaInfo> query = queryBuilder().where()
					.eq("correlation_id", correlationId)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			List<CorrelationMetaInfo> res = query(query);
			// An empty result means no meta info for this correlation, so the caller gets null
			// rather than an exception.
			if (res == null || res.size() == 0) return null;
			// When several rows share the correlation id, the first is returned; no order is set,
			// so which one is not fixed.
			return res.get(0);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
}
