/*
 * Retrieves the correlation curve linked to one correlation through its correlation_id column. It
 * logs the statement and wraps each SQLException in a RuntimeException after logging it.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.CorrelationCurve;
import eu.alvavan.common.android.model.db.dao.CorrelationCurveDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrelationCurveDaoImpl extends RuntimeExceptionDaoEx<CorrelationCurve, Integer>
	implements CorrelationCurveDao {

	private static final Logger log = LoggerFactory.getLogger(CorrelationCurveDaoImpl.class);
	
	public CorrelationCurveDaoImpl(DatabaseHelper helper, Dao<CorrelationCurve, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public CorrelationCurve findCorrelationCurveForCorrelation(int correlationId) {
		try {
			PreparedQuery<CorrelationCurve> query = queryBuilder()
					.where()					
					.eq("correlation_id", correlationId)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			// Only the first matching row comes back, so any further curves for the same
			// correlation are ignored.
			return queryForFirst(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}
}
