/*
 * Looks up the CorrelationSpectrum stored for one correlation by matching its correlation_id
 * column. It logs the prepared SQL at debug level and, on SQLException, logs the error and
 * rethrows it wrapped in a RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.CorrelationSpectrum;
import eu.alvavan.common.android.model.db.dao.CorrelationSpectrumDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO implementation for {@link CorrelationSpectrum} objects
 */
public class CorrelationSpectrumDaoImpl extends RuntimeExceptionDaoEx<CorrelationSpectrum, Integer>
		implements CorrelationSpectrumDao {

	@SuppressWarnings("hiding")
	private static final Logger log = LoggerFactory.getLogger(CorrelationSpectrumDaoImpl.class);

	public CorrelationSpectrumDaoImpl(DatabaseHelper helper,
			Dao<CorrelationSpectrum, Integer> dao) {
		super(helper, dao);
	}

	/* (non-Javadoc)
	 * @see CorrelationSpectrumDao#findCorrelationSpectrumForCorrelation(int)
	 */
	@Override
	public CorrelationSpectrum findCorrelationSpectrumForCorrelation(int correlationId) {
		try {
			final PreparedQuery<CorrelationSpectrum> query = queryBuilder().where()
					.eq("correlation_id", correlationId)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			// queryForFirst gives null when no spectrum matches and one row when several do; no
			// order is set, so with duplicates the row chosen is not fixed.
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

}
