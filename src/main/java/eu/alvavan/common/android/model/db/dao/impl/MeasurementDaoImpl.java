/*
 * Implements the measurement queries with ORMLite builders and a few raw SQL strings, reaching
 * other tables through DAOs obtained from the database helper. Project and area scopes are built
 * as chained joins: an area builder filtered by project_id is joined into a logger deployment
 * builder, which is joined into the measurement builder, so only measurements whose deployment's
 * area matches are returned. Date-bound lookups select an aggregate such as date(min(measDate)),
 * run it as raw SQL and parse the first column as yyyy-MM-dd, returning null when that column is
 * null. Most methods log a checked SQLException and rethrow it as RuntimeException, and they wrap
 * ParseException without logging, so callers only see unchecked exceptions.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import android.annotation.SuppressLint;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementEventEntry;
import eu.alvavan.common.android.model.db.dao.MeasurementDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.sound.SoundPurpose;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lint is silenced because the date formats below are created without an explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public class MeasurementDaoImpl extends RuntimeExceptionDaoEx<Measurement, Integer> implements
		MeasurementDao {

	private static final Logger log = LoggerFactory
			.getLogger(MeasurementDaoImpl.class);

	/**
	 * Both arguments go to the base class; getHelper() later returns the helper to reach the area,
	 * logger deployment and event entry DAOs used in joins.
	 */
	public MeasurementDaoImpl(DatabaseHelper databaseHelper, Dao<Measurement, Integer> dao) {
		super(databaseHelper, dao);
	}

	@Override
	public List<Measurement> findMeasurementsForProjectAndDate(int projectId, Date measurementDate) {
		try {
			// Areas are filtered to the project first; joining this builder adds its where clause
			// to the final query, so project -> area -> deployment -> measurement narrows the
			// result to this project.
			QueryBuilder<Area, Integer> areaBuilder = getHelper().getAreaDao().queryBuilder();
			areaBuilder.where().eq("project_id", projectId);
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentBuilder.join(areaBuilder);
			// measDate is matched by equality with the given Date, on top of the project filter
			// carried by the joined builders.
			PreparedQuery<Measurement> prepare = queryBuilder().join(loggerDeploymentBuilder)
					.where().eq("measDate", measurementDate).prepare();
			return query(prepare);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Measurement> findMeasurementsForAreaAndDate(int areaId, Date measurementDate) {
		try {
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			// Area scope needs only one join level, because deployments carry area_id directly.
			loggerDeploymentBuilder.where().eq("area_id", areaId);
			PreparedQuery<Measurement> prepare = queryBuilder().join(loggerDeploymentBuilder)
					.where().eq("measDate", measurementDate).prepare();
			return query(prepare);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Measurement> findMeasurementsForArea(int areaId) {
		try {
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentBuilder.where().eq("area_id", areaId);
			// No date condition, so every measurement of every deployment in the area is returned.
			PreparedQuery<Measurement> prepare = queryBuilder().join(loggerDeploymentBuilder)
					.prepare();
			return query(prepare);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Measurement> findMeasurementsForProject(int projectId) {
		try {
			QueryBuilder<Area, Integer> areaBuilder = getHelper().getAreaDao().queryBuilder();
			areaBuilder.where().eq("project_id", projectId);
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentBuilder.join(areaBuilder);

			PreparedQuery<Measurement> prepare = queryBuilder().join(loggerDeploymentBuilder)
					.prepare();

			// The prepared SQL is logged before it runs, to help trace the generated joins.
			log.debug("Executing query: {}", prepare.getStatement());

			return query(prepare);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Measurement findMeasurementForLoggerDeploymentAndDate(int loggerDeploymentId,
			Date measDate) {
		try {
			PreparedQuery<Measurement> prepared = queryBuilder().where()
					.eq("loggerDeployment_id", loggerDeploymentId).and().eq("measDate", measDate)
					.prepare();

			log.debug("Executing query: {}", prepared.getStatement());

			List<Measurement> measurements = query(prepared);
			// Zero or several rows can match. None gives null, and several give the last row in
			// the order the database returned them, since no ordering is requested.
			return measurements == null || measurements.size() == 0 ? null : measurements
					.get(measurements.size() - 1);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public long findMeasurementsCountForProject(int projectId) {
		try {
			QueryBuilder<Area, Integer> areaBuilder = getHelper().getAreaDao().queryBuilder();
			areaBuilder.where().eq("project_id", projectId);
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentBuilder.join(areaBuilder);

			// countOf runs a COUNT over the joined tables, so it counts the measurement rows
			// reached through project -> area -> deployment without loading them.
			return queryBuilder().join(loggerDeploymentBuilder).countOf();
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Measurement> findMeasurementsForLoggerDeploymentBetweenDates(int loggerDeploymentId,
			Date fromDate, Date toDate) {
		try {
			// Both bounds are inclusive (ge and le on measDate), so rows dated exactly fromDate or
			// toDate are returned.
			PreparedQuery<Measurement> prepared = queryBuilder().where()
					.eq("loggerDeployment_id", loggerDeploymentId).and().ge("measDate", fromDate)
					.and().le("measDate", toDate).prepare();

			log.debug("Executing query: {}", prepared.getStatement());

			return query(prepared);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public SoundSignal2<Date, Date> findMeasurementForLoggerDeploymentInTimeSlot(int loggerDeploymentId,
			Date startTime, Date endTime) {
		try {

			// The slot is half-open on measStartTime: startTime is included and endTime excluded,
			// so adjacent slots such as [10:00,10:30) and [10:30,11:00) never both pick a
			// measurement starting at 10:30.
			PreparedQuery<Measurement> prepared = queryBuilder().where()
					.eq("loggerDeployment_id", loggerDeploymentId).and()
					.ge("measStartTime", startTime).and().lt("measStartTime", endTime).prepare();

			log.debug("Executing query: {}", prepared.getStatement());

			List<Measurement> measurements = query(prepared);

			// Sorting ascending by start time puts the latest-starting measurement last; for
			// example, starts at 10:05 and 10:20 yield the 10:20 one, and an empty list yields
			// null.
			Collections.sort(measurements, new Comparator<Measurement>() {
				@Override
				public int compare(Measurement lhs, Measurement rhs) {
					return lhs.getMeasStartTime().compareTo(rhs.getMeasStartTime());
				}
			});

			return measurements.size() == 0 ? null : measurements
					.get(measurements.size() - 1);

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Date findMinMeasurementDateForProject(int projectId) {
		try {

			QueryBuilder<Area, Integer> areaBuilder = getHelper().getAreaDao().queryBuilder();
			areaBuilder.where().eq("project_id", projectId);

			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentBuilder.join(areaBuilder);

			// date(...) reduces the aggregated value to a yyyy-MM-dd day string matching the parse
			// pattern below; prepareStatementString turns the joined builder into SQL text for
			// queryRaw.
			String query = queryBuilder().selectRaw("date(min(measDate))")
					.join(loggerDeploymentBuilder).prepareStatementString();
			log.debug("Executing query: {}", query);
			// An aggregate without GROUP BY returns one row even when nothing matches, with a null
			// column, so the first column is null-checked rather than the row.
			String[] result = queryRaw(query).getFirstResult();
			// A new SimpleDateFormat per call parses in the default time zone, giving local
			// midnight of that day.
			return result[0] == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(result[0]);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Date findMaxMeasurementDateForProject(int projectId) {
		try {

			QueryBuilder<Area, Integer> areaBuilder = getHelper().getAreaDao().queryBuilder();
			areaBuilder.where().eq("project_id", projectId);

			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentBuilder.join(areaBuilder);

			// Same pattern as the minimum lookup, with max giving the latest day.
			String query = queryBuilder().selectRaw("date(max(measDate))")
					.join(loggerDeploymentBuilder).prepareStatementString();
			log.debug("Executing query: {}", query);
			String[] result = queryRaw(query).getFirstResult();
			return result[0] == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(result[0]);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<? extends SoundSignal2<Date, Date>> findListeningMeasurementsWithOutEvents() {
		try {

			List<SoundSignal2<Date, Date>> listeningMeasurements = new ArrayList<SoundSignal2<Date, Date>>();

			QueryBuilder<MeasurementEventEntry, Integer> eventBuilder = getHelper()
					.getMeasurementEventEntryDao().queryBuilder();
			// isNull on the event side keeps only measurements for which the left join found no
			// event entry, since unmatched rows carry null in the joined columns.
			eventBuilder.where().isNull("measurement_id");

			// A left join, rather than an inner join, keeps measurements without events in the
			// result so the null test above can select them.
			PreparedQuery<Measurement> prepared = queryBuilder().leftJoin(eventBuilder).prepare();

			log.debug("Executing query: {}", prepared.getStatement());

			List<Measurement> query = query(prepared);
			// Each Measurement is read through its SoundSignal2 view, and only those whose signal
			// purpose is MICROPHONE are kept; this filtering happens in memory after the query.
			for (SoundSignal2<Date, Date> measurement : query) {
				if (measurement.getSoundSignal().getSoundSignalPurpose() == SoundPurpose.MICROPHONE)
					listeningMeasurements.add(measurement);
			}
			return listeningMeasurements;

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<? extends SoundSignal2<Date, Date>> findMeasurementsForIds(Collection<Integer> measurementIds) {
		try {
			// in() on the primary key returns each existing id once; ids with no row are simply
			// absent.
			PreparedQuery<Measurement> prepared = queryBuilder().where()
					.in("id", measurementIds).prepare();

			log.debug("Executing query: {}", prepared.getStatement());

			return query(prepared);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<? extends SoundSignal2<Date, Date>> findMeasurementsForAreaInTimeSlot(int areaId, Date startTime,
			Date endTime) {
		try {

			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentBuilder.where().eq("area_id", areaId);
			QueryBuilder<Measurement, Integer> measurementBuilder = getHelper()
					.getMeasurementDao().queryBuilder();
			measurementBuilder.join(loggerDeploymentBuilder);

			// The area restriction comes from the joined deployment builder, and the slot is
			// half-open on measStartTime, as in the single-deployment lookup.
			PreparedQuery<Measurement> prepared = queryBuilder().join(loggerDeploymentBuilder)
					.where().ge("measStartTime", startTime).and().lt("measStartTime", endTime)
					.prepare();

			log.debug("Executing query: {}", prepared.getStatement());

			return query(prepared);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	public Map<Integer, List<Date>> findMeasurementStartRangesForIdsGroupedByAreaId(
			Collection<Integer> measurementIds) {

		// Null or empty input returns null before any SQL is built, which also avoids emitting an
		// empty IN ().
		if (measurementIds == null || measurementIds.isEmpty()) {
			return null;
		}

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select ");
			// For each area, this selects the earliest and latest measStartTime among the chosen
			// measurements, reached through the join from measurement to its logger deployment.
			sb.append("l.area_id, min(measStartTime), max(measStartTime) ");
			sb.append(" from measurement m ");
			sb.append("join loggerdeployment l on l.id = m.loggerDeployment_id ");
			sb.append("where m.id in (");

			int index = 0;
			// Ids are appended as literals, with a comma after each one except the last, counted
			// by index against the size; for example, [3, 7, 9] produces in (3,7,9).
			for (Integer measurementId : measurementIds) {
				sb.append(measurementId);
				if (index < measurementIds.size() - 1) {
					sb.append(",");
				}
				index++;
			}
			sb.append(") group by l.area_id");

			String query = sb.toString();

			log.debug("Executing query: {}", query);

			// Each raw row holds area id, min and max as strings in that column order, and the
			// rows are written to the debug log.
			for (String[] string : queryRaw(query)) {
				log.debug("area-id " + string[0] + " min " + string[1] + " max " + string[2]);
			}

		} catch (RuntimeException e) {
			// queryRaw here throws only unchecked exceptions, so RuntimeException is caught,
			// logged and wrapped.
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}

		return null;
	}

	@Override
	public Date findMinMeasurementDateForLoggerDeployment(int loggerDeploymentId) {
		try {
			// This is a single-table variant with no join: the deployment is matched by the
			// foreign key column loggerDeployment_id.
			QueryBuilder<Measurement, Integer> queryBuilder = queryBuilder().selectRaw(
					"date(min(measDate))");
			queryBuilder.where().eq("loggerDeployment_id", loggerDeploymentId);
			String query = queryBuilder.prepareStatementString();
			log.debug("Executing query: {}", query);
			String[] result = queryRaw(query).getFirstResult();
			return result[0] == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(result[0]);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Date findMaxMeasurementDateForLoggerDeployment(int loggerDeploymentId) {
		try {
			// Same as the minimum lookup for a deployment, with max giving the latest day.
			QueryBuilder<Measurement, Integer> queryBuilder = queryBuilder().selectRaw(
					"date(max(measDate))");
			queryBuilder.where().eq("loggerDeployment_id", loggerDeploymentId);
			String query = queryBuilder.prepareStatementString();
			log.debug("Executing query: {}", query);
			String[] result = queryRaw(query).getFirstResult();
			return result[0] == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(result[0]);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Date findMaxMeasurementDateForArea(int areaId) {
		try {

			// The area variants join one level only, deployments filtered by area_id, and return
			// null when the area has no measurements.
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentBuilder.where().eq("area_id", areaId);

			String query = queryBuilder().selectRaw("date(max(measDate))")
					.join(loggerDeploymentBuilder).prepareStatementString();
			log.debug("Executing query: {}", query);
			String[] result = queryRaw(query).getFirstResult();
			return result[0] == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(result[0]);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Date findMinMeasurementDateForArea(int areaId) {
		try {

			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentBuilder = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentBuilder.where().eq("area_id", areaId);

			String query = queryBuilder().selectRaw("date(min(measDate))")
					.join(loggerDeploymentBuilder).prepareStatementString();
			log.debug("Executing query: {}", query);
			String[] result = queryRaw(query).getFirstResult();
			return result[0] == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(result[0]);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public Date findMinMeasurementDateForProjectWithNullLeakScore(int selectedProjectId) {
		try {
			
			// The project id is bound through the ? placeholder as a string argument, and
			// leakScore is null restricts the aggregate to measurements without a score.
			String[] results = queryRaw("select min(measDate) from measurement m join loggerdeployment on m.loggerDeployment_id= loggerdeployment.id join area on loggerdeployment.area_id = area.id where m.leakScore is null and (area.project_id = ? ) ", Integer.toString(selectedProjectId)).getFirstResult();
			// min(measDate) is not wrapped in date(), but DateFormat.parse reads only the leading
			// yyyy-MM-dd and ignores any trailing text.
			return results[0] == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(results[0]);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Date findMaxMeasurementDateForProjectWithNullLeakScore(int selectedProjectId) {
		try {
			
			// Same query as the minimum variant, with max giving the latest unscored measurement
			// date for the project.
			String[] results = queryRaw("select max(measDate) from measurement m join loggerdeployment on m.loggerDeployment_id= loggerdeployment.id join area on loggerdeployment.area_id = area.id where m.leakScore is null and (area.project_id = ? ) ", Integer.toString(selectedProjectId)).getFirstResult();
			return results[0] == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(results[0]);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int deleteAllMeasurementsExcludingList(List<Integer> i_list) {
		try {
			DeleteBuilder<Measurement, Integer> db = deleteBuilder();
			// notIn on id deletes every measurement whose id is absent from i_list; delete returns
			// the number of rows removed.
			db.where().notIn("id", i_list);
			return db.delete();
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
}
