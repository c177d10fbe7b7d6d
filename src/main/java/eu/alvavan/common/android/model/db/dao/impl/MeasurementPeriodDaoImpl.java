/*
 * Looks up and deletes measurement periods through ORMLite query builders, filtering by area, by
 * project through a join on the area table, or by date ranges. Each method catches SQLException
 * from building or running a statement, logs it and rethrows it wrapped in a RuntimeException, so
 * callers never handle checked exceptions.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.MeasurementPeriod;
import eu.alvavan.common.android.model.db.dao.MeasurementPeriodDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementPeriodDaoImpl extends RuntimeExceptionDaoEx<MeasurementPeriod, Integer> implements MeasurementPeriodDao {
	private static final Logger log = LoggerFactory.getLogger(MeasurementPeriodDaoImpl.class);

	public MeasurementPeriodDaoImpl(DatabaseHelper databaseHA, Dao<MeasurementPeriod, Integer> centralDao) {
		super(databaseHA, centralDao);
	}

	@Override
	public List<MeasurementPeriod> findMeasurementPeriodsForProject(int projectId) {
		try {
			// The project id is stored on the Area table, so an area query restricted to the
			// project is joined into the period query and only periods whose area belongs to the
			// project come back.
			QueryBuilder<Area, Integer> areaQuery = getHelper().getAreaDao().queryBuilder();
			areaQuery.where().eq("project_id", projectId);
			PreparedQuery<MeasurementPeriod> query = queryBuilder().join(areaQuery).prepare();
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<MeasurementPeriod> findOverlappingPeriodsForArea(Date newPeriodStart, Date newPeriodEnd, int areaId) {
		try {
			// Two ranges overlap when the stored end is not before the new start and the stored
			// start is not after the new end. Both tests are inclusive, so a stored period of day
			// 1 to day 10 overlaps a new period of day 10 to day 20.
			PreparedQuery<MeasurementPeriod> query = queryBuilder().where().eq("area_id", areaId).and().ge("endDate", newPeriodStart).and().le("startDate", newPeriodEnd).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public MeasurementPeriod loadMeasurementPeriodForAreaAndMeasStartTime(int areaId, Date measStartTime) {
		try {
			// Inclusive on both ends, so a measurement starting exactly on a period's startDate or
			// endDate still matches that period.
			PreparedQuery<MeasurementPeriod> query = queryBuilder().where().eq("area_id", areaId).and().le("startDate", measStartTime).and().ge("endDate", measStartTime).prepare();
			log.debug("Executing query: {}", query.getStatement());
			List<MeasurementPeriod> periods = query(query);
			// When no period contains the time, the method returns null instead of throwing.
			if (periods.isEmpty()) {
				return null;
			}
			// Return first Result (there shouldn't be overlapping measurement
			// periods for one area).
			return periods.get(0);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void deleteMeasurementPeriodsForArea(int areaId) {
		try {
			DeleteBuilder<MeasurementPeriod, Integer> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("area_id", areaId);
			delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
}
