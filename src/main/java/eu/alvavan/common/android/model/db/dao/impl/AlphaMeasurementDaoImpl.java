/*
 * Looks up AlphaMeasurement rows with ORMLite query builders, filtering by deployment, by area or
 * project through joins, and by either the day field measDate or the timestamp measStartTime.
 * Joined lookups get the deployment and area DAOs from getHelper() and join their builders into
 * this DAO's own builder. Each lookup prepares its statement, runs it through the inherited query
 * methods, and logs any SQLException before rethrowing it as a RuntimeException, so callers handle
 * no checked exceptions.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.AlphaMeasurement;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.dao.AlphaMeasurementDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlphaMeasurementDaoImpl extends RuntimeExceptionDaoEx<AlphaMeasurement, Integer> implements AlphaMeasurementDao {

	private static final Logger log = LoggerFactory.getLogger(LoggerMeasurementDaoImpl.class);

	public AlphaMeasurementDaoImpl(DatabaseHelper helper, Dao<AlphaMeasurement, Integer> dao) {
		super(helper, dao);
	}

	@Override
	public List<AlphaMeasurement> findMeasurementsForAreaInTimeSlot(int areaId, Date from, Date to) {
		try {
			// The area filter sits on the deployment builder; joining it below makes ORMLite
			// inner-join each measurement to its deployment and AND this condition into the final
			// WHERE.
			QueryBuilder<AlphaDeployment, Integer> adQB = getHelper().getAlphaDeploymentDao().queryBuilder();
			adQB.where().eq("area_id", areaId);

			getHelper().getAlphaMeasurementDao().queryBuilder().join(adQB);

			// The slot is half-open: a measurement starting exactly at to falls into the next
			// slot, so adjacent slots never share a row.
			PreparedQuery<AlphaMeasurement> query = queryBuilder()
					.join(adQB)
					.where()
					.ge("measStartTime", from).and().lt("measStartTime", to)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

	@Override
	public AlphaMeasurement findMeasurementForAlphaDeploymentAndDate(int alphaDeploymentId, Date measDate) {
		try {
			// measDate must equal the given Date exactly, and several rows may match.
			PreparedQuery<AlphaMeasurement> query = queryBuilder()
					.where()
					.eq("alphaDeployment_id", alphaDeploymentId).and().eq("measDate", measDate)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			List<AlphaMeasurement> results = query(query);
			// The query has no ordering clause, so "last" is the last row in the order the
			// database returns them, unlike the time-slot lookup below, which sorts first; no
			// match gives null.
			if (results != null && results.size() != 0) {
				//use the last matching measurement of the day
				return results.get(results.size() -1);
			}
			return null;
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

	@Override
	public AlphaMeasurement findMeasurementForAlphaDeploymentInTimeSlot(int alphaDeploymentId, Date start, Date end) {
		try {
			// Rows with a null measStartTime cannot satisfy the ge comparison, so the comparator
			// below never sees a null start time.
			PreparedQuery<AlphaMeasurement> query = queryBuilder()
					.where()
					.eq("alphaDeployment_id", alphaDeploymentId).and().ge("measStartTime", start).and().lt("measStartTime", end)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			List<AlphaMeasurement> results = query(query);
			//sort after measStartTime, get latest measurement in slot
			Collections.sort(results, (a1, a2) -> a1.getMeasStartTime().compareTo(a2.getMeasStartTime()));

			// Example: start times 10:05 and 10:40 in a 10:00 to 11:00 slot sort into that order,
			// and the 10:40 row is returned; an empty slot gives null.
			if (results.size() == 0) {
				return null;
			}

			return results.get(results.size() -1);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

	@Override
	public List<AlphaMeasurement> findMeasurementsForAlphaDeploymentBetweenDates(int alphaDeploymentId, Date from, Date to) {
		try {
			// This range is on measDate and includes both ends, so from equal to to returns one
			// day's measurements.
			PreparedQuery<AlphaMeasurement> query = queryBuilder()
					.where()
					.eq("alphaDeployment_id", alphaDeploymentId).and().ge("measDate", from).and().le("measDate", to)
					.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

	@Override
	public Date findMaxMeasurementDateForAlphaDeployment(int alphaDeploymentId) {
		try {
			// SQLite's date() reduces the latest measDate to yyyy-MM-dd text, the pattern parsed
			// below.
			QueryBuilder<AlphaMeasurement, Integer> queryBuilder = queryBuilder()
					.selectRaw("date(max(measDate))");
			queryBuilder.where().eq("alphaDeployment_id", alphaDeploymentId);

			String sql = queryBuilder.prepareStatementString();
			log.debug("Executing query: {}", sql);
			String maxDate = queryRaw(sql).getFirstResult()[0];
			// max over no rows is SQL NULL and arrives as a null string, so a deployment without
			// measurements gives null.
			if (maxDate == null) {
				return null;
			}

			return new SimpleDateFormat("yyyy-MM-dd").parse(maxDate);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<AlphaMeasurement> findMeasurementsForProjectAndDate(int projectId, Date date) {
		try {
			// Areas are filtered to the project, deployments are joined to those areas, and
			// measurements are joined to those deployments.
			QueryBuilder<Area, Integer> aQB = getHelper().getAreaDao().queryBuilder();
			aQB.where().eq("project_id", projectId);

			QueryBuilder<AlphaDeployment, Integer> adQB = getHelper().getAlphaDeploymentDao().queryBuilder();
			adQB.join(aQB);

			PreparedQuery<AlphaMeasurement> query = queryBuilder()
					.join(adQB)
					.where()
					.eq("measDate", date)
					.prepare();

			return query(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

	@Override
	public List<AlphaMeasurement> findMeasurementsForAreaAndDate(int areaId, Date date) {
		try {
			QueryBuilder<AlphaDeployment, Integer> adQB = getHelper().getAlphaDeploymentDao().queryBuilder();
			adQB.where().eq("area_id", areaId);

			PreparedQuery<AlphaMeasurement> query = queryBuilder()
					.join(adQB)
					.where()
					.eq("measDate", date)
					.prepare();

			return query(query);
		} catch (SQLException sqle) {
			log.error("Error executing query", sqle);
			throw new RuntimeException(sqle);
		}
	}

}
