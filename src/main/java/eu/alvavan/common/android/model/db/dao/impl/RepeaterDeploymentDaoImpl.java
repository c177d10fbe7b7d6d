/*
 * Answers lookups and counts over repeater deployment rows, using ORMLite query builders for most
 * queries and raw SQL for the rest. A deployment belongs to a project through its area, so
 * project-scoped queries join the area table. Serial-number queries join the repeater table, and
 * measurement queries go through logger deployments. A deployment whose collectTime is null is
 * treated as open (current), and several methods filter on exactly that. Calendar-day ranges
 * become half-open intervals from the start of the first day to the start of the day after the
 * last, so a strict less-than covers the whole last day. Each method builds and runs its own
 * query, and the class keeps no fields of its own beyond the logger.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import android.annotation.SuppressLint;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.dao.RepeaterDeploymentDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.timing.StopWatch;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds on the runtime-exception DAO wrapper, so the inherited queryBuilder, query, queryRaw,
 * countOf and queryForId calls are used directly; each method with a try block logs a SQLException
 * and rethrows it wrapped in a RuntimeException.
 */
public class RepeaterDeploymentDaoImpl extends RuntimeExceptionDaoEx<RepeaterDeployment, Integer> implements
		RepeaterDeploymentDao {

	private static final Logger log = LoggerFactory.getLogger(RepeaterDeploymentDaoImpl.class);

	/**
	 * getHelper() on the base later supplies the area, repeater, measurement and logger deployment
	 * DAOs whose builders are joined into this DAO's queries.
	 */
	public RepeaterDeploymentDaoImpl(DatabaseHelper dbHelper, Dao<RepeaterDeployment, Integer> dao) {
		super(dbHelper, dao);
	}

	/**
	 * Returns one area's deployments whose deployTime lies on any day from the day of from to the
	 * day of to inclusive, newest first; e.g. from on day 3 at 14:00 and to on day 5 at 09:00 give
	 * the interval [day 3 00:00, day 6 00:00).
	 */
	@Override
	public List<RepeaterDeployment> findRepeaterDeploymentsForAreaInDateRange(int areaId, Date from,
			Date to) {
		try {
			Date deployTimeFrom = DateUtils.startOfDay(from);
			Date deployTimeTo = DateUtils.startOfDay(DateUtils.addDays(to, 1)); /* we need to add the next day for the <-query */

			QueryBuilder<RepeaterDeployment, Integer> queryBuilder = queryBuilder();
			// The two-argument and() joins the bounds into one clause; the later and().eq() ANDs
			// the area filter onto it, so all three conditions must hold.
			Where<RepeaterDeployment, Integer> where = queryBuilder.where();
			where.and(where.lt("deployTime", deployTimeTo),
					where.ge("deployTime", deployTimeFrom));
			where.and().eq("area_id", areaId);
			// orderBy with false sorts descending, so the latest deployment comes first.
			PreparedQuery<RepeaterDeployment> preparedQuery = queryBuilder.orderBy(
					"deployTime", false).prepare();

			log.debug("Executing query: {}", preparedQuery.getStatement());
			return query(preparedQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Matching is by calendar day, not by instant: the raw query fetches id and deployTime of
	 * every deployment of that serial number within the project, and the loop compares days in
	 * Java.
	 */
	@SuppressLint("SimpleDateFormat")
    @Override
	public RepeaterDeployment findRepeaterDeploymentForProjectAndSerialNoAtExactDeployTime(int projectId,
			int serialNo, Date deployTime) {
		try {
			String query = "SELECT `repeaterdeployment`.`id`, `repeaterdeployment`.`deployTime` "
					+ "FROM `repeaterdeployment` "
					+ "INNER JOIN `area` ON `repeaterdeployment`.`area_id` = `area`.`id` "
					+ "INNER JOIN `repeater` ON `repeaterdeployment`.`repeater_id` = `repeater`.`id` "
					+ "WHERE (`area`.`project_id` = " + projectId + " ) AND (`repeater`.`serialNo`= " + serialNo
					+ ")";

			log.debug("Executing query: {}", query);
			// The raw row mapper fills only the two selected columns, which is why the winning row
			// is reloaded by id below.
			GenericRawResults<RepeaterDeployment> results = queryRaw(query, getRawRowMapper());
			Iterator<RepeaterDeployment> iter = results.getResults().iterator();
			RepeaterDeployment latestDeployment = null;
			while (iter.hasNext()) {
				RepeaterDeployment deployment = iter.next();
				// Keeps the last row whose deploy time, truncated to its day, equals the day of
				// deployTime. With several matches the winner depends on row order, which this
				// query does not fix.
				if (DateUtils.truncateToDay(deployment.getDeployTime()).equals(DateUtils.truncateToDay(deployTime)))
					latestDeployment = deployment;
			}
			// Null when no deployment of that serial number in the project falls on that day,
			// including when the project has no such repeater at all.
			if (latestDeployment == null)
				return null;
			return queryForId(latestDeployment.getId());
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts the project's open deployments, reusing the query of
	 * findCurrentRepeaterDeploymentsCountForProject but returning an int.
	 */
	@Override
	public int findNumDeployedRepeatersForProject(int projetId) {
		try {
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
			areaQb.where().eq("project_id", projetId);

			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			// setCountOf turns the select into a count; the joined area builder carries its
			// project_id filter into the outer where, so the count covers open deployments in that
			// project's areas only.
			PreparedQuery<RepeaterDeployment> prepQuery = qb.setCountOf(true).join(areaQb).where().isNull("collectTime")
					.prepare();
			log.debug("Executing query: {}", prepQuery.getStatement());
			return (int) countOf(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns every deployment in any area of the project, open or collected, in no set order; it
	 * yields the same rows as findRepeaterDeploymentsForProject.
	 */
	@Override
	public List<RepeaterDeployment> loadRepeaterDeploymentsForProject(int projectId) {
		try {
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			PreparedQuery<RepeaterDeployment> prepQuery = qb.join(areaQb).prepare();
			log.debug("Executing query: {}", prepQuery.getStatement());
			return query(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every deployment of one area, open or collected; the same query as
	 * findRepeaterDeploymentsForArea.
	 */
	@Override
	public List<RepeaterDeployment> loadRepeaterDeploymentsForArea(int areaId) {
		try {
			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			qb.where().eq("area_id", areaId);

			PreparedQuery<RepeaterDeployment> prepQuery = qb.prepare();

			log.debug("Executing query: {}", prepQuery.getStatement());
			return query(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Combines three filters through two joins: area in the project, repeater with the serial
	 * number, and a null collectTime.
	 */
	@Override
	public RepeaterDeployment findCurrentRepeaterDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
		try {
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<Repeater, Integer> repeaterQb = getHelper().getRepeaterDao().queryBuilder();
			repeaterQb.where().eq("serialNo", serialNo);

			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			PreparedQuery<RepeaterDeployment> prepQuery = qb.join(areaQb).join(repeaterQb).where()
					.isNull("collectTime").prepare();

			log.debug("Executing query: {}", prepQuery.getStatement());
			// queryForFirst yields null when nothing matches; with several open deployments no
			// order is set, so which one returns is not fixed.
			return queryForFirst(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Like the project variant, but the area is matched directly on area_id, so only the repeater
	 * table is joined.
	 */
	@Override
	public RepeaterDeployment findCurrentRepeaterDeploymentForAreaAndSerialNo(int areaId, int serialNo) {
		try {
			QueryBuilder<Repeater, Integer> repeaterQb = getHelper().getRepeaterDao().queryBuilder();
			repeaterQb.where().eq("serialNo", serialNo);

			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			PreparedQuery<RepeaterDeployment> prepQuery = qb.join(repeaterQb).where()
					.eq("area_id", areaId).and().isNull("collectTime").prepare();

			log.debug("Executing query: {}", prepQuery.getStatement());
			return queryForFirst(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts the project's deployments collected on or after the day of since, keeping only each
	 * repeater's newest deployment by deployTime across all its deployments; open rows drop out
	 * because date() of a null collectTime compares as null, not true.
	 */
	@SuppressLint("SimpleDateFormat")
    @Override
	public int findNumCollectedRepeatersForProjectSince(int projectId, Date since) {
		/* this is not an SQL-injection because we create the date-string ourselves */
		// @formatter:off
		String query = "select count(*) from repeaterdeployment ld "
				+ "join area area on area.id = ld.area_id "
				+ "where area.project_id = ? "
				+ "and date(ld.collectTime) >= ? "
				+ "and ld.deployTime = ( select max(ld2.deployTime) from repeaterdeployment ld2 where ld2.repeater_id = ld.repeater_id )";
		// @formatter:on
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The two values bind to the placeholders in order, project id first and then the day
		// string; e.g. since at 18:30 formats to that day alone, so collections earlier that same
		// day still count.
		return (int) queryRawValue(query, Integer.toString(projectId), sdf.format(since));
	}

	/**
	 * Same count as the project variant, limited to one area via area_id with no join; the
	 * newest-deployment subquery still looks at the repeater's deployments in every area.
	 */
	@SuppressLint("SimpleDateFormat")
    @Override
	public int findNumCollectedRepeatersForAreaSince(int areaId, Date since) {
		/* this is not an SQL-injection because we create the date-string ourselves */
		// @formatter:off
		String query = "select count(*) from repeaterdeployment ld "
				+ "where ld.area_id = ? "
				+ "and date(ld.collectTime) >= ? "
				+ "and ld.deployTime = ( select max(ld2.deployTime) from repeaterdeployment ld2 where ld2.repeater_id = ld.repeater_id )";
		// @formatter:on
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The area id binds to the first placeholder and the yyyy-MM-dd day of since, in the
		// default time zone, to the second.
		return (int) queryRawValue(query, Integer.toString(areaId), sdf.format(since));
	}

	/**
	 * Returns the ids of the rows that findNumCollectedRepeatersForProjectSince counts, built from
	 * the same conditions.
	 */
	@SuppressLint("SimpleDateFormat")
    @Override
	public List<Integer> findCollectedRepeaterDeploymentIdsForProjectSince(int projectId, Date since) {
		/* this is not an SQL-injection because we create the date-string ourselves */
		// @formatter:off
		String query = "select ld.id from repeaterdeployment ld "
				+ "join area area on area.id = ld.area_id "
				+ "where area.project_id = ? "
				+ "and date(ld.collectTime) >= ? "
				+ "and ld.deployTime = ( select max(ld2.deployTime) from repeaterdeployment ld2 where ld2.repeater_id = ld.repeater_id )";
		// @formatter:on
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Each raw result row is a string array; column 0 holds the selected ld.id, which is
		// parsed to an Integer.
		GenericRawResults<String[]> results = queryRaw(query, Integer.toString(projectId), sdf.format(since));
		List<Integer> idList = new ArrayList<Integer>();
		for (String[] resultArray : results)
			idList.add(Integer.parseInt(resultArray[0]));
		return idList;
	}

	/**
	 * Ids of the rows counted by findNumCollectedRepeatersForAreaSince, under the same conditions.
	 */
	@SuppressLint("SimpleDateFormat")
    @Override
	public List<Integer> findCollectedRepeaterDeploymentIdsForAreaSince(int areaId, Date since) {
		/* this is not an SQL-injection because we create the date-string ourselves */
		// @formatter:off
		String query = "select ld.id from repeaterdeployment ld "
				+ "where ld.area_id = ? "
				+ "and date(ld.collectTime) >= ? "
				+ "and ld.deployTime = ( select max(ld2.deployTime) from repeaterdeployment ld2 where ld2.repeater_id = ld.repeater_id )";
		// @formatter:on
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Raw rows arrive as strings, so each id is parsed back to an Integer before it is added.
		GenericRawResults<String[]> results = queryRaw(query, Integer.toString(areaId), sdf.format(since));
		List<Integer> idList = new ArrayList<Integer>();
		for (String[] resultArray : results)
			idList.add(Integer.parseInt(resultArray[0]));
		return idList;
	}

	/**
	 * The join chain runs from repeater deployment to logger deployment to measurement, with the
	 * id filter only on the innermost builder.
	 */
	public List<RepeaterDeployment> findRepeaterDeploymentsForMeasurementIds(Collection<Integer> measurementIds) {
		try {
			QueryBuilder<Measurement, Integer> measurementQb = getHelper().getMeasurementDao().queryBuilder();
			// Deployments joined through the logger deployments to the measurement table and
			// filtered by the given measurement ids.
			measurementQb.where().in("id", measurementIds);
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper().getLoggerDeploymentDao().queryBuilder();
			// Joining measurementQb carries its id filter into the logger deployment builder, and
			// joining that builder below carries it into the final query.
			loggerDeploymentQb.join(measurementQb);

			QueryBuilder<RepeaterDeployment, Integer> deploymentQb = queryBuilder();
			PreparedQuery<RepeaterDeployment> prepQuery = deploymentQb.join(loggerDeploymentQb).prepare();

			log.debug("Executing query: {}", prepQuery.getStatement());
			return query(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads deployments by primary key and keys them by id; ids without a row are absent from the
	 * map, and a repeated input id gives a single entry.
	 */
	public Map<Integer, RepeaterDeployment> findRepeaterDeploymentsForIds(Collection<Integer> repeaterDeploymentIds) {
		try {
			QueryBuilder<RepeaterDeployment, Integer> queryBuilder = queryBuilder();
			queryBuilder.where().in("id", repeaterDeploymentIds);

			PreparedQuery<RepeaterDeployment> prepQuery = queryBuilder.prepare();

			// The stopwatch spans only the query, so the logged lap time leaves out building the
			// map.
			StopWatch w = new StopWatch();
			w.start();
			List<RepeaterDeployment> queryResult = query(prepQuery);
			log.debug("{} ms for {} results from executing query: {}", w.lap(), queryResult.size(),
					prepQuery.getStatement());

			Map<Integer, RepeaterDeployment> result = new HashMap<Integer, RepeaterDeployment>();
			for (RepeaterDeployment repeaterDeployment : queryResult) {
				result.put(repeaterDeployment.getId(), repeaterDeployment);
			}
			return result;

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the project's deployments active at any point on the day: deployed before the next
	 * day begins, and either still open or collected no earlier than that day's start.
	 */
	@Override
	public List<RepeaterDeployment> findRepeaterDeploymentsForProjectAndDate(int projectId, Date date) {
		try {
			Date deployTimeStartOfDay = DateUtils.startOfDay(date);
			Date deployTimeStartOfNextDay = DateUtils.startOfDay(DateUtils.addDays(date, 1));

			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<RepeaterDeployment, Integer> queryBuilder = queryBuilder();
			queryBuilder.join(areaQb);
			// E.g. a deployment collected on day 3 at 10:00 matches a query for day 3 (collectTime
			// >= day 3 00:00) but not for day 4.
			Where<RepeaterDeployment, Integer> where = queryBuilder.where();

			where.and(where.lt("deployTime", deployTimeStartOfNextDay),
					where.or(where.isNull("collectTime"),
							where.ge("collectTime", deployTimeStartOfDay)));
			PreparedQuery<RepeaterDeployment> preparedQuery = queryBuilder.prepare();

			log.debug("Executing query: {}", preparedQuery.getStatement());
			return query(preparedQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same active-on-the-day rule as the project variant, with the area condition as a third
	 * operand of the same and().
	 */
	@Override
	public List<RepeaterDeployment> findRepeaterDeploymentsForAreaAndDate(int areaId, Date date) {
		try {
			Date deployTimeStartOfDay = DateUtils.startOfDay(date);
			Date deployTimeStartOfNextDay = DateUtils.startOfDay(DateUtils.addDays(date, 1));

			QueryBuilder<RepeaterDeployment, Integer> queryBuilder = queryBuilder();
			Where<RepeaterDeployment, Integer> where = queryBuilder.where();

			where.and(where.eq("area_id", areaId),
					where.lt("deployTime", deployTimeStartOfNextDay),
					where.or(where.isNull("collectTime"),
							where.ge("collectTime", deployTimeStartOfDay)));
			PreparedQuery<RepeaterDeployment> preparedQuery = queryBuilder.prepare();

			log.debug("Executing query: {}", preparedQuery.getStatement());
			return query(preparedQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deployments in the project's areas deployed on any day from the day of from to the day of to
	 * inclusive, newest first.
	 */
	@Override
	public List<RepeaterDeployment> findRepeaterDeploymentsForProjectInDateRange(int projectId, Date from,
			Date to) {
		try {
			Date deployTimeFrom = DateUtils.startOfDay(from);
			// Adding a day and then truncating gives the start of the day after to, the exclusive
			// upper bound for the less-than below.
			Date deployTimeTo = DateUtils.addDays(to, 1);
			deployTimeTo = DateUtils.startOfDay(deployTimeTo); /* we need to set to the next day for the <-query */

			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<RepeaterDeployment, Integer> queryBuilder = queryBuilder();
			queryBuilder.join(areaQb);
			Where<RepeaterDeployment, Integer> where = queryBuilder.where();
			where.and(where.lt("deployTime", deployTimeTo),
					where.ge("deployTime", deployTimeFrom));
			PreparedQuery<RepeaterDeployment> preparedQuery = queryBuilder.orderBy(
					"deployTime", false).prepare();

			log.debug("Executing query: {}", preparedQuery.getStatement());
			return query(preparedQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

    /**
     * Takes the newest deployment of the serial number in the project, open or collected, from a
     * raw query sorted by deployTime descending.
     */
    @Override
	public RepeaterDeployment findLatestRepeaterDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
		try {
			String query = "SELECT `repeaterdeployment`.`id` " + "FROM `repeaterdeployment` "
					+ "INNER JOIN `area` ON `repeaterdeployment`.`area_id` = `area`.`id` "
					+ "INNER JOIN `repeater` ON `repeaterdeployment`.`repeater_id` = `repeater`.`id` "
					+ "WHERE (`area`.`project_id` = " + projectId + " ) AND (`repeater`.`serialNo`= " + serialNo
					+ ") " + "ORDER BY `repeaterdeployment`.`deployTime` DESC";

			log.debug("Executing query: {}", query);
			GenericRawResults<RepeaterDeployment> results = queryRaw(query, getRawRowMapper());
			// getFirstResult returns the top row or null; the mapper filled only id, so the full
			// row is reloaded with queryForId.
			RepeaterDeployment latestDeployment = results.getFirstResult();
			if (latestDeployment == null)
				return null;
			return queryForId(latestDeployment.getId());
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Newest deployment of the serial number in one area, open or collected; sorting descending
	 * makes queryForFirst pick the latest deployTime.
	 */
	@Override
	public RepeaterDeployment findLatestRepeaterDeploymentForAreaAndSerialNo(int areaId, int serialNo) {
		try {
			QueryBuilder<Repeater, Integer> repeaterQb = getHelper().getRepeaterDao().queryBuilder();
			repeaterQb.where().eq("serialNo", serialNo);

			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			PreparedQuery<RepeaterDeployment> prepQuery = qb.join(repeaterQb)
					.orderBy("deployTime", false).where()
					.eq("area_id", areaId).prepare();

			log.debug("Executing query: {}", prepQuery.getStatement());
			return queryForFirst(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public RepeaterDeployment findCurrentRepeaterDeploymentForRepeater(int repeaterId) {
		/* a current repeater deployment is one that has no collect time */
		try {
			// Matches on the repeater's own id, not its serial number; with no order set, several
			// open rows leave the returned one unfixed, and none gives null.
			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			PreparedQuery<RepeaterDeployment> query = qb.where().eq("repeater_id", repeaterId)
					.and().isNull("collectTime").prepare();

			log.debug("Executing query: {}", query.getStatement());
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same query as loadRepeaterDeploymentsForProject, but the project id arrives boxed.
	 */
	@Override
	public List<RepeaterDeployment> findRepeaterDeploymentsForProject(Integer projectId) {
		try {
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			PreparedQuery<RepeaterDeployment> prepQuery = qb.join(areaQb).prepare();
			log.debug("Executing query: {}", prepQuery.getStatement());
			return query(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same query as loadRepeaterDeploymentsForArea, with the area id boxed.
	 */
	@Override
	public List<RepeaterDeployment> findRepeaterDeploymentsForArea(Integer areaId) {
		try {
			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			qb.where().eq("area_id", areaId);

			PreparedQuery<RepeaterDeployment> prepQuery = qb.prepare();

			log.debug("Executing query: {}", prepQuery.getStatement());
			return query(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists the project's open deployments through the area join;
	 * findCurrentRepeaterDeploymentsCountForProject counts the same rows.
	 */
	@Override
	public List<RepeaterDeployment> findCurrentRepeaterDeploymentsForProject(int projectId) {
		try {
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			PreparedQuery<RepeaterDeployment> prepQuery = qb.join(areaQb).where()
					.isNull("collectTime").prepare();

			log.debug("Executing query: {}", prepQuery.getStatement());
			return query(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Count form of findCurrentRepeaterDeploymentsForProject, returned as a long.
	 */
	@Override
	public long findCurrentRepeaterDeploymentsCountForProject(int projectId) {
		try {
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();
			PreparedQuery<RepeaterDeployment> query = qb.setCountOf(true).join(areaQb).where()
					.isNull("collectTime").prepare();

			log.debug("Executing query: {}", query.getStatement());
			return countOf(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts one area's open deployments, matching the list that
	 * findCurrentRepeaterDeploymentsForArea returns.
	 */
	@Override
	public long findCurrentRepeaterDeploymentsCountForArea(int areaId) {
		try {
			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();

			Where<RepeaterDeployment, Integer> query = qb.setCountOf(true).where()
					.eq("area_id", areaId).and().isNull("collectTime");

			PreparedQuery<RepeaterDeployment> prepQuery = query.prepare();
			log.debug("Executing query: {}", prepQuery.getStatement());
			return countOf(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists one area's open deployments, filtered on area_id with no join.
	 */
	@Override
	public List<RepeaterDeployment> findCurrentRepeaterDeploymentsForArea(int areaId) {
		try {
			QueryBuilder<RepeaterDeployment, Integer> qb = queryBuilder();

			Where<RepeaterDeployment, Integer> query = qb.where()
					.eq("area_id", areaId).and().isNull("collectTime");

			PreparedQuery<RepeaterDeployment> prepQuery = query.prepare();
			log.debug("Executing query: {}", prepQuery.getStatement());
			return query(prepQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<RepeaterDeployment> findCurrentConnectedRepeaterDeploymentsForArea(Integer areaId) {
		// A null area id returns an empty list without touching the database.
		if (areaId == null) {
			return Collections.emptyList();
		}

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select * from ");
			sb.append("repeaterdeployment");
			sb.append(" where ");
			sb.append("repeaterdeployment");
			sb.append(".");
			sb.append("area_id");
			sb.append("=");
			sb.append(areaId);

			sb.append(" and ");
			sb.append("repeaterdeployment");
			sb.append(".");
			sb.append("collectTime");
			sb.append(" is null");

			// Because AND binds tighter than OR, this branch stands apart from the area and
			// collectTime conditions: a deployment is also returned when an open logger deployment
			// in this area points to it, whatever its own area or collectTime.
			sb.append(" or ");
			sb.append("repeaterdeployment");
			sb.append(".");
			sb.append("id");
			// The subquery gathers the repeater deployment ids referenced by logger deployments in
			// the area that are still open and have a non-null link.
			sb.append(" in (select distinct ");
			sb.append("loggerdeployment");
			sb.append(".");
			sb.append("repeaterdeployment_id");
			sb.append(" from ");
			sb.append("loggerdeployment");
			sb.append(" where ");
			sb.append("loggerdeployment");
			sb.append(".");
			sb.append("repeaterdeployment_id");
			sb.append(" is not null");
			sb.append(" and ");
			sb.append("loggerdeployment");
			sb.append(".");
			sb.append("area_id");
			sb.append("=");
			sb.append(areaId);
			sb.append(" and ");
			sb.append("loggerdeployment");
			sb.append(".");
			sb.append("collectTime");
			sb.append(" is null");
			sb.append(")");

			// select * returns every column, so the raw row mapper builds full objects and, unlike
			// the partial raw queries above, no reload by id is needed.
			GenericRawResults<RepeaterDeployment> queryRaw = queryRaw(sb.toString(), getRawRowMapper());
			return queryRaw.getResults();
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the deployments whose alphadeployment_id column equals the given id, in no set
	 * order.
	 */
	@Override
	public List<RepeaterDeployment> findRepeaterDeploymentsForAlpha(int alphaDeploymentId) {
		try {
			PreparedQuery<RepeaterDeployment> preparedQuery = queryBuilder().where()
					.eq("alphadeployment_id", alphaDeploymentId).prepare();

			log.debug("Executing query: {}", preparedQuery.getStatement());
			return query(preparedQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns deployments of a serial number, in any project or area, that overlap the days from
	 * start to end inclusive: deployed before the day after end, and open or collected no earlier
	 * than the start of start's day.
	 */
	@Override
	public List<RepeaterDeployment> findRepeaterDeploymentsForSerialNoOverlappingWithDateRange(int serialNo, Date start,
			Date end) {
		try {
			Date startDeployTime = DateUtils.startOfDay(start);
			// A null end leaves the range open-ended, so only the collect-time condition applies
			// and deployTime is not bounded.
			Date endDeployTime = null;
			if(end != null){
				endDeployTime = DateUtils.startOfDay(DateUtils.addDays(end, 1)); /* we need to add the next day for the <-query */
			}
			
			QueryBuilder<Repeater, Integer> repeaterQb = getHelper().getRepeaterDao().queryBuilder();
			repeaterQb.where().eq("serialNo", serialNo);
			
			QueryBuilder<RepeaterDeployment, Integer> queryBuilder = queryBuilder();
			queryBuilder.join(repeaterQb);
			Where<RepeaterDeployment, Integer> where = queryBuilder.where();
			
			/* the deployment is within the date range
			 * or
			 * the deployment spans over the whole date range 
			 */			
			if(endDeployTime != null){
				// @formatter:off
				where.and(
						where.lt("deployTime", endDeployTime),
						where.or(
								where.isNull("collectTime"),
								where.ge("collectTime", startDeployTime)
								));
			// @formatter:on
			}else{
				where.or(
						where.isNull("collectTime"),
						where.ge("collectTime", startDeployTime));
			}

			// E.g. a deployment collected on day 2 is excluded for a range starting on day 3,
			// while an open one matches any range whose end is not before its deploy day.
			PreparedQuery<RepeaterDeployment> preparedQuery = queryBuilder.prepare();

			log.debug("Executing query: {}", preparedQuery.getStatement());
			return query(preparedQuery);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
}
