/*
 * Fetches the calculation statuses of one project whose timeSlot falls in a window that begins at
 * the given start. The window's end is derived from the start, so callers pass only one Date.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.CalculationStatus;
import eu.alvavan.common.android.model.db.dao.CalculationStatusDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.datetime.DateUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculationStatusDaoImpl extends RuntimeExceptionDaoEx<CalculationStatus, Integer> implements CalculationStatusDao {

	private static final Logger log = LoggerFactory.getLogger(CalculationStatusDaoImpl.class);
	
	public CalculationStatusDaoImpl(DatabaseHelper helper, Dao<CalculationStatus, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public List<CalculationStatus> findCalculationStatusesForProjectInTimeSlot(int projectId, Date start) {
		try {
			// The end is DateUtils.add applied to start with 20. The comparisons below make the
			// window half-open: a status at start is included, but one at end is not.
			Date end = DateUtils.add(start, 20);
			PreparedQuery<CalculationStatus> query = queryBuilder()
					.where()
					.eq("project_id", projectId)
					.and()
					.ge("timeSlot", start).and().lt("timeSlot", end)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

}
