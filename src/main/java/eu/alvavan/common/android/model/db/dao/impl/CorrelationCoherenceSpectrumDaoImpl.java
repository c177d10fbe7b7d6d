/*
 * Retrieves the coherence spectrum stored for one correlation by filtering on the correlation_id
 * column. The prepared statement is logged, and each SQLException is logged and rethrown as a
 * RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.CorrelationCoherenceSpectrum;
import eu.alvavan.common.android.model.db.dao.CorrelationCoherenceSpectrumDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrelationCoherenceSpectrumDaoImpl extends RuntimeExceptionDaoEx<CorrelationCoherenceSpectrum, Integer>
	implements CorrelationCoherenceSpectrumDao {

	
	private static final Logger log = LoggerFactory.getLogger(CorrelationCoherenceSpectrumDaoImpl.class);
	
	public CorrelationCoherenceSpectrumDaoImpl(DatabaseHelper helper,
			Dao<CorrelationCoherenceSpectrum, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public CorrelationCoherenceSpectrum findCorrelationCoherenceSpectrumForCorrelation(int correlationId) {
		try {
			PreparedQuery<CorrelationCoherenceSpectrum> query = queryBuilder()
					.where()					
					.eq("correlation_id", correlationId)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			// If more than one spectrum references the correlation, only the first row returned by
			// the database is handed back, and the others are ignored.
			return queryForFirst(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

}
