/*
 * Answers queries about logger deployments in an Android ORMLite database and deletes them in
 * bulk. Each method either builds an ORMLite query, often inner-joined to the area, logger or
 * measurement tables to filter by project, serial number or measurement, or writes raw SQL. It
 * runs that through the inherited DAO methods and returns entities, counts, ids or dates. A
 * deployment is current while its collectTime is null, and time filters treat it as active from
 * deployTime until collectTime, or with no end while uncollected. The only shared state is the
 * database helper given to the constructor, which supplies the sibling DAOs; where a method
 * catches SQLException it logs it and rethrows it wrapped in RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import android.annotation.SuppressLint;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.dao.LoggerDeploymentDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.timing.StopWatch;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Simple data access for {@link LoggerDeployment}.
 */
public class LoggerDeploymentDaoImpl extends RuntimeExceptionDaoEx<LoggerDeployment, Integer> implements
    LoggerDeploymentDao {
  /**
   * Shared by every query method to log the generated SQL at debug level and failures at error
   * level.
   */
  private static final org.slf4j.Logger log = LoggerFactory.getLogger(LoggerDeploymentDaoImpl.class);

  /**
   * The helper is kept by the base class and reached through getHelper(), which the join queries
   * use to get the Area, Logger and Measurement DAOs whose query builders are joined in.
   */
  public LoggerDeploymentDaoImpl(DatabaseHelper helper, Dao<LoggerDeployment, Integer> internal) {
    super(helper, internal);
  }

  /**
   * Matches rows for the logger whose collectTime is null; queryForFirst returns only the first
   * such row, or null when the logger has no open deployment.
   */
  @Override
  public LoggerDeployment findCurrentLoggerDeploymentForLogger(int loggerId) {
    try {
      PreparedQuery<LoggerDeployment> query = queryBuilder().where().eq("logger_id", loggerId).and()
          .isNull("collectTime").prepare();
      log.debug("Executing query: {}", query.getStatement());
      return queryForFirst(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Same filter as the single-result variant but returns every open deployment of the logger, so a
   * caller can see whether more than one is open; an empty list means none.
   */
  @Override
  public List<LoggerDeployment> findCurrentLoggerDeploymentsForLogger(int loggerId) {
    try {
      PreparedQuery<LoggerDeployment> query = queryBuilder().where().eq("logger_id", loggerId).and()
          .isNull("collectTime").prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * The area builder's project condition is merged into the inner join, so only deployments whose
   * area belongs to the project match. The logger and open-collection conditions are then combined
   * on the deployment side with an explicit and().
   */
  @Override
  public LoggerDeployment findCurrentLoggerDeploymentForLoggerAndProject(int loggerId, int projectId) {
    try {
      // The join must be added before where() is taken from the deployment builder so that the
      // area's project filter becomes part of the same statement.
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = queryBuilder();
      loggerDeploymentQb.join(areaQb);
      Where<LoggerDeployment, Integer> where = loggerDeploymentQb.where();
      where.and(where.eq("logger_id", loggerId), where.isNull("collectTime"));
      PreparedQuery<LoggerDeployment> query = loggerDeploymentQb.prepare();
      log.debug("Executing query: {}", query.getStatement());
      return queryForFirst(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Counts open deployments in any area of the project. The query is built the same way as in
   * findCurrentLoggerDeploymentsCountForProject, with the long result narrowed to int.
   */
  @Override
  public int findNumDeployedLoggersForProject(int projectId) {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      PreparedQuery<LoggerDeployment> query = queryBuilder().setCountOf(true).join(areaQb).where()
          .isNull("collectTime").prepare();
      log.debug("Executing query: {}", query.getStatement());
      return (int) countOf(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the earliest deployment day for the project as a Date at midnight in the default time
   * zone, or null when the project has no deployments.
   */
  @Override
  public Date findMinDeploymentDateForProject(int projectId) {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      // SQLite date() reduces the minimum deployTime to a yyyy-MM-dd string, which the raw query
      // returns as the only column of its single row.
      String st = queryBuilder().selectRaw("date(min(deployTime))").join(areaQb).prepareStatementString();
      log.debug("Executing query: {}", st);
      GenericRawResults<String[]> results = queryRaw(st);
      String firstResult = results.getFirstResult()[0];
      // min over zero joined rows yields SQL NULL, which arrives here as a null string rather than
      // an empty result set.
      if (firstResult == null) {
        return null;
      }
      // The pattern must match the text date() produces; any other pattern makes parse throw
      // ParseException, wrapped below.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      return sdf.parse(firstResult);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
    catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Mirror of findMinDeploymentDateForProject using max, so it gives the day of the latest
   * deployTime in the project, or null when there are none.
   */
  @Override
  public Date findMaxDeploymentDateForProject(int projectId) {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      String st = queryBuilder().selectRaw("date(max(deployTime))").join(areaQb).prepareStatementString();
      log.debug("Executing query: {}", st);
      GenericRawResults<String[]> results = queryRaw(st);
      String firstResult = results.getFirstResult()[0];
      if (firstResult == null) {
        return null;
      }
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      return sdf.parse(firstResult);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
    catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns every deployment, open or collected, whose area belongs to the project, in no set
   * order.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForProject(int projectId) {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      PreparedQuery<LoggerDeployment> query = queryBuilder().join(areaQb).prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Like findLoggerDeploymentsForProject but keeps only deployments with a null collectTime.
   */
  @Override
  public List<LoggerDeployment> findCurrentLoggerDeploymentsForProject(int projectId) {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      PreparedQuery<LoggerDeployment> query = queryBuilder().join(areaQb).where().isNull("collectTime").prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the database count of open deployments in the project's areas as a long, without
   * loading the rows.
   */
  @Override
  public long findCurrentLoggerDeploymentsCountForProject(int projectId) {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      PreparedQuery<LoggerDeployment> query = queryBuilder().setCountOf(true).join(areaQb).where()
          .isNull("collectTime").prepare();
      log.debug("Executing query: {}", query.getStatement());
      return countOf(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Counts open deployments directly by the area_id foreign column, so no join is needed.
   */
  @Override
  public long findCurrentLoggerDeploymentsCountForArea(int areaId) {
    try {
      PreparedQuery<LoggerDeployment> query = queryBuilder().setCountOf(true).where().eq("area_id", areaId).and()
          .isNull("collectTime").prepare();
      log.debug("Executing query: {}", query.getStatement());
      return countOf(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * All deployments in the area regardless of collection state.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForArea(int areaId) {
    try {
      QueryBuilder<LoggerDeployment, Integer> qb = queryBuilder();
      qb.where().eq("area_id", areaId);
      PreparedQuery<LoggerDeployment> query = qb.prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Open deployments in the area, matched on area_id with a null collectTime.
   */
  @Override
  public List<LoggerDeployment> findCurrentLoggerDeploymentsForArea(int areaId) {
    try {
      PreparedQuery<LoggerDeployment> query = queryBuilder().where().eq("area_id", areaId).and().isNull("collectTime")
          .prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Two joins narrow deployments to the project's areas and to loggers with the serial number;
   * with the null-collectTime filter, the first open match is returned or null.
   */
  @Override
  public LoggerDeployment findCurrentLoggerDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      QueryBuilder<Logger, Integer> loggerQb = getHelper().getLoggerDao().queryBuilder();
      loggerQb.where().eq("serialNo", serialNo);
      PreparedQuery<LoggerDeployment> query = queryBuilder().join(areaQb).join(loggerQb).where().isNull("collectTime")
          .prepare();
      log.debug("Executing query: {}", query.getStatement());
      return queryForFirst(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Finds the deployment of the serial-numbered logger in the project that was active at the given
   * instant. Both ends of the interval are inclusive, and an uncollected deployment counts as
   * active for any time after it was deployed.
   */
  @Override
  @SuppressLint("SimpleDateFormat")
  public LoggerDeployment findLoggerDeploymentForProjectAndSerialNoAtTime(int projectId, int serialNo, Date time) {
    try {
      // The instant is formatted into a string literal that the SQL compares against the stored
      // deployTime and collectTime values.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" + ".SSSSSS");
      String st = sdf.format(time);
      // @formatter:off
      String sql = "SELECT `loggerdeployment`.`id` FROM `loggerdeployment` INNER JOIN `area` ON `loggerdeployment`" +
               ".`area_id` = `area`.`id` INNER JOIN `logger` ON `loggerdeployment`.`logger_id` = `logger`.`id` WHERE (`loggerdeployment`.`deployTime` <= '" + st + "' AND (`loggerdeployment`.`collectTime` IS NULL OR `loggerdeployment`.`collectTime` >= '" + st + "') ) AND (`area`.`project_id` = " + projectId + " ) AND (`logger`.`serialNo`= " + serialNo + ")";
      // @formatter:on
      log.debug("Executing query: {}", sql);
      // Only the id column is selected, so the raw row mapper yields a partially filled entity; it
      // serves only as a key to reload the full row.
      GenericRawResults<LoggerDeployment> result = queryRaw(sql, getRawRowMapper());
      // When several deployments span the instant, only the first row the database returns is
      // used.
      LoggerDeployment loggerDeployment = result.getFirstResult();
      if (loggerDeployment == null) {
        return null;
      }
      // Reloading by id gives a fully populated entity, including the columns the raw select left
      // out.
      return queryForId(loggerDeployment.getId());
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Loads every deployment of the serial-numbered logger in the project and picks the one whose
   * deployTime equals the given time after both are passed through DateUtils.normalize. The match
   * is done in Java rather than in SQL.
   */
  @Override
  @SuppressLint("SimpleDateFormat")
  public LoggerDeployment findLoggerDeploymentForProjectAndSerialNoAtExactDeployTime(int projectId, int serialNo,
      Date time) {
    try {
      // @formatter:off
      String sql = "SELECT `loggerdeployment`.`id`, `loggerdeployment`.`deployTime` FROM `loggerdeployment` INNER JOIN `area` ON `loggerdeployment`" +
                   ".`area_id` = `area`.`id` INNER JOIN `logger` ON `loggerdeployment`.`logger_id` = `logger`.`id` WHERE (`area`.`project_id` = " + projectId + " ) AND (`logger`.`serialNo`= " + serialNo + ")";
      // @formatter:on
      log.debug("Executing query: {}", sql);
      // Id and deployTime are both selected because the loop below needs deployTime on each mapped
      // row.
      GenericRawResults<LoggerDeployment> result = queryRaw(sql, getRawRowMapper());
      LoggerDeployment loggerDeployment = null;
      // Every row is checked and a later match overwrites an earlier one, so with several equal
      // normalized deploy times the last row in result order wins.
      for (LoggerDeployment ld: result.getResults()) {
        if (DateUtils.normalize(ld.getDeployTime()).equals(DateUtils.normalize(time))) {
          loggerDeployment = ld;
        }
      }
      if (loggerDeployment == null) {
        return null;
      }
      return queryForId(loggerDeployment.getId());
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * The logger join filters by serial number while the deployment side filters by area and null
   * collectTime; the first match or null is returned.
   */
  @Override
  public LoggerDeployment findCurrentLoggerDeploymentForAreaAndSerialNo(int areaId, int serialNo) {
    try {
      QueryBuilder<Logger, Integer> loggerQb = getHelper().getLoggerDao().queryBuilder();
      loggerQb.where().eq("serialNo", serialNo);
      PreparedQuery<LoggerDeployment> query = queryBuilder().join(loggerQb).where().eq("area_id", areaId).and()
          .isNull("collectTime").prepare();
      log.debug("Executing query: {}", query.getStatement());
      return queryForFirst(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Counts deployments in the project collected on or after the given day that are also their
   * logger's latest deployment. For example, a logger deployed, collected after the day, then
   * redeployed has two rows; the first is not the latest and the second has a null collectTime, so
   * neither is counted.
   */
  @SuppressLint("SimpleDateFormat")
  @Override
  public int findNumCollectedLoggersForProjectSince(int projectId, Date date) {
    // Only the day is kept, because the SQL compares it with date(collectTime) text; a time of day
    // on the argument has no effect.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    // The max subquery looks at all deployments of the logger across every area and project, not
    // just the filtered ones. Parameters are passed as strings bound to the ? placeholders.
    return (int) queryRawValue("select count(*) from loggerdeployment ld join area area on area.id = ld"
        + ".area_id where area.project_id = ? and date(ld.collectTime) >= ? and ld.deployTime = ( select max(ld2"
        + ".deployTime) from loggerdeployment ld2 where ld2.logger_id = ld.logger_id )", Integer.toString(projectId),
        sdf.format(date));
  }

  /**
   * Same rule as findNumCollectedLoggersForProjectSince but limited to one area by area_id, so no
   * join to area is needed.
   */
  @SuppressLint("SimpleDateFormat")
  @Override
  public int findNumCollectedLoggersForAreaSince(int areaId, Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    return (int) queryRawValue("select count(*) from loggerdeployment ld where ld.area_id = ? and date(ld"
        + ".collectTime) >= ? and ld.deployTime = ( select max(ld2.deployTime) from loggerdeployment ld2 where ld2"
        + ".logger_id = ld.logger_id )", Integer.toString(areaId), sdf.format(date));
  }

  /**
   * Returns the ids of the deployments that findNumCollectedLoggersForProjectSince counts, in no
   * set order.
   */
  @Override
  @SuppressLint("SimpleDateFormat")
  public List<Integer> findCollectedLoggerDeploymentIdsForProjectSince(int projectId, Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    GenericRawResults<String[]> results = queryRaw("select ld.id from loggerdeployment ld join area area on area.id " +
                                                   "=" +
                                                   " ld.area_id where area.project_id = ? and date(ld.collectTime) "
                                                   +
                                                   ">= ? and ld.deployTime = ( select max(ld2.deployTime) from " +
                                                   "loggerdeployment " +
                                                   "ld2 where ld2" + ".logger_id = ld.logger_id )",
        Integer.toString(projectId), sdf.format(date));
    // Raw results come back as string columns, so each id is parsed from the first column of its
    // row.
    List<Integer> dids = new ArrayList<Integer>();
    for (String[] result: results) {
      dids.add(Integer.parseInt(result[0]));
    }
    return dids;
  }

  /**
   * Area-level counterpart that returns the ids counted by findNumCollectedLoggersForAreaSince.
   */
  @SuppressLint("SimpleDateFormat")
  @Override
  public List<Integer> findCollectedLoggerDeploymentIdsForAreaSince(int areaId, Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    GenericRawResults<String[]> results = queryRaw("select ld.id from loggerdeployment ld where ld.area_id = ? and "
        + "date(ld.collectTime) >= ? and ld.deployTime = ( select max(ld2.deployTime)" + " from " +
                                                   "loggerdeployment " +
                                                   "ld2 where ld2" + ".logger_id = ld.logger_id )",
        Integer.toString(areaId), sdf.format(date));
    List<Integer> dids = new ArrayList<Integer>();
    for (String[] result: results) {
      dids.add(Integer.parseInt(result[0]));
    }
    return dids;
  }

  /**
   * Inner-joins the measurement builder restricted to the given ids, so only deployments linked to
   * at least one of those measurements are returned.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForMeasurementIds(Collection<Integer> ids) {
    try {
      QueryBuilder<Measurement, Integer> qb = getHelper().getMeasurementDao().queryBuilder();
      qb.where().in("id", ids);
      PreparedQuery<LoggerDeployment> query = queryBuilder().join(qb).prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Fetches the deployments with the given ids in one query and times it with a StopWatch for the
   * debug log. Ids with no row are absent from the map, and repeated ids produce a single entry.
   */
  public Map<Integer, LoggerDeployment> findLoggerDeploymentsForIds(Collection<Integer> ids) {
    try {
      PreparedQuery<LoggerDeployment> query = queryBuilder().where().in("id", ids).prepare();
      StopWatch sw = new StopWatch();
      sw.start();
      // The watch starts just before the query, so the logged lap covers only the database round
      // trip and mapping.
      List<LoggerDeployment> result = query(query);
      log.debug("{} ms for {} results from executing query: {}", sw.lap(), result.size(), query.getStatement());

      // Keyed by each entity's own id, so the caller can look rows up without scanning the list.
      Map<Integer, LoggerDeployment> mappings = new HashMap<Integer, LoggerDeployment>();
      for (LoggerDeployment loggerDeployment: result) {
        mappings.put(loggerDeployment.getId(), loggerDeployment);
      }
      return mappings;
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Deployments in the area active at the instant: deployed at or before it and either uncollected
   * or collected at or after it, so both ends are inclusive.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForAreaAndTime(int areaId, Date time) {
    try {
      QueryBuilder<LoggerDeployment, Integer> qb = queryBuilder();
      Where<LoggerDeployment, Integer> where = qb.where();
      where.and(where.eq("area_id", areaId), where.le("deployTime", time),
          where.or(where.isNull("collectTime"), where.ge("collectTime", time)));
      PreparedQuery<LoggerDeployment> query = qb.prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Project-level version of findLoggerDeploymentsForAreaAndTime: the area join limits rows to the
   * project, and the same inclusive active-at-instant test applies.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForProjectAndTime(int projectId, Date time) {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      QueryBuilder<LoggerDeployment, Integer> qb = queryBuilder();
      Where<LoggerDeployment, Integer> where = qb.join(areaQb).where();
      where.and(where.le("deployTime", time),
          where.or(where.isNull("collectTime"), where.ge("collectTime", time)));
      PreparedQuery<LoggerDeployment> query = qb.prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns deployments in the area that overlap the calendar day of date, from its midnight up to
   * but not including the next midnight. For example, one deployed the evening before and
   * collected in the morning of that day qualifies, while one deployed exactly at the next
   * midnight does not.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForAreaAndDate(int areaId, Date date) {
    try {
      Date fromDate = DateUtils.startOfDay(date);
      // Adding a day before taking the start of day gives the exclusive upper bound used with lt
      // below.
      Date toDate = DateUtils.startOfDay(DateUtils.addDays(date, 1));

      QueryBuilder<LoggerDeployment, Integer> qb = queryBuilder();
      Where<LoggerDeployment, Integer> where = qb.where();
      where.and(where.eq("area_id", areaId), where.lt("deployTime", toDate),
          where.or(where.isNull("collectTime"), where.ge("collectTime", fromDate)));
      PreparedQuery<LoggerDeployment> query = qb.prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Deployments in the area overlapping the whole days from through to, both included, newest
   * deployTime first because false in orderBy means descending.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForAreaInDateRange(int areaId, Date from, Date to) {
    try {
      Date fromDate = DateUtils.startOfDay(from);
      // The end bound is midnight after the to day, as in the single-day variant.
      Date toDate = DateUtils.startOfDay(DateUtils.addDays(to, 1));

      QueryBuilder<LoggerDeployment, Integer> qb = queryBuilder();
      Where<LoggerDeployment, Integer> where = qb.where();
      where.and(where.eq("area_id", areaId), where.lt("deployTime", toDate),
          where.or(where.isNull("collectTime"), where.ge("collectTime", fromDate)));
      PreparedQuery<LoggerDeployment> query = qb.orderBy("deployTime", false).prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Finds deployments of the serial-numbered logger that overlap the given days. A null to means
   * no end bound, so any deployment still open or collected on or after the start of from matches;
   * from is always passed to startOfDay.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForSerialNoOverlappingWithDateRange(int serialNo, Date from, Date to) {
    try {
      Date fromDate = DateUtils.startOfDay(from);
      Date toDate = null;
      if (to != null) {
        toDate = DateUtils.startOfDay(DateUtils.addDays(to, 1));
      }

      QueryBuilder<Logger, Integer> loggerQb = getHelper().getLoggerDao().queryBuilder();
      loggerQb.where().eq("serialNo", serialNo);
      QueryBuilder<LoggerDeployment, Integer> deploymentQb = queryBuilder();
      deploymentQb.join(loggerQb);
      Where<LoggerDeployment, Integer> where = deploymentQb.where();
      // Without an end bound the deployTime test is dropped, leaving only the collection
      // condition.
      if (toDate != null) {
        where.and(where.lt("deployTime", toDate),
            where.or(where.isNull("collectTime"), where.ge("collectTime", fromDate)));
      }
      else {
        where.or(where.isNull("collectTime"), where.ge("collectTime", fromDate));
      }
      PreparedQuery<LoggerDeployment> query = deploymentQb.prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Project-level counterpart of findLoggerDeploymentsForAreaAndDate: the area join supplies the
   * project filter and the same overlap test with the day's two midnights applies.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForProjectAndDate(int projectId, Date date) {
    try {
      Date fromDate = DateUtils.startOfDay(date);
      Date toDate = DateUtils.startOfDay(DateUtils.addDays(date, 1));

      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = queryBuilder();
      loggerDeploymentQb.join(areaQb);
      Where<LoggerDeployment, Integer> where = loggerDeploymentQb.where();
      where.and(where.lt("deployTime", toDate), where.or(where.isNull("collectTime"), where.ge("collectTime",
          fromDate)));
      PreparedQuery<LoggerDeployment> query = loggerDeploymentQb.prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Deployments in the project's areas overlapping the whole days from through to, newest
   * deployTime first.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForProjectInDateRange(int projectId, Date from, Date to) {
    try {
      Date fromDate = DateUtils.startOfDay(from);
      Date toDate = DateUtils.startOfDay(DateUtils.addDays(to, 1));

      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);
      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = queryBuilder();
      loggerDeploymentQb.join(areaQb);
      Where<LoggerDeployment, Integer> where = loggerDeploymentQb.where();
      where.and(where.lt("deployTime", toDate), where.or(where.isNull("collectTime"), where.ge("collectTime",
          fromDate)));
      PreparedQuery<LoggerDeployment> query = loggerDeploymentQb.orderBy("deployTime", false).prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the deployment of the serial-numbered logger in the project with the greatest
   * deployTime, open or collected, or null when there is none.
   */
  @Override
  public LoggerDeployment findLatestLoggerDeploymentForProjectAndSerialNo(int projectId, final int serialNo) {
    try {
      // @formatter:off
      String sql = "SELECT `loggerdeployment`.`id` FROM `loggerdeployment` INNER JOIN `area` ON `loggerdeployment`" +
                   ".`area_id` = `area`.`id` INNER JOIN `logger` ON `loggerdeployment`.`logger_id` = `logger`.`id` " +
                   "WHERE (`area`.`project_id` = " + projectId + " ) AND (`logger`.`serialNo`= " + serialNo + ") " +
                   "ORDER BY `loggerdeployment`.`deployTime` DESC";
      // @formatter:on
      log.debug("Executing query: {}", sql);
      // Rows are sorted descending by deployTime, so the first mapped row is the latest; it holds
      // only the id and is reloaded in full below.
      GenericRawResults<LoggerDeployment> result = queryRaw(sql, getRawRowMapper());
      LoggerDeployment loggerDeployment = result.getFirstResult();
      if (loggerDeployment == null) {
        return null;
      }
      return queryForId(loggerDeployment.getId());
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Area-level version built with the query builder. orderBy with false sorts by deployTime
   * descending, so queryForFirst gives the latest deployment in the area, open or collected.
   */
  @Override
  public LoggerDeployment findLatestLoggerDeploymentForAreaAndSerialNo(int areaId, final int serialNo) {
    try {
      QueryBuilder<Logger, Integer> loggerQb = getHelper().getLoggerDao().queryBuilder();
      loggerQb.where().eq("serialNo", serialNo);
      PreparedQuery<LoggerDeployment> query = queryBuilder().join(loggerQb).orderBy("deployTime", false).where()
          .eq("area_id", areaId).prepare();
      log.debug("Executing query: {}", query.getStatement());
      return queryForFirst(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Every deployment linked to the pipe node through the pipenode_id foreign column.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForPipeNode(int pipeNodeId) {
    try {
      PreparedQuery<LoggerDeployment> query = queryBuilder().where().eq("pipenode_id", pipeNodeId).prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    }
    catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Every deployment whose alphadeployment_id column equals the given id.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForAlpha(int alphaDeploymentId) {
    try {
      PreparedQuery<LoggerDeployment> query = queryBuilder().where()
                                                            .eq("alphadeployment_id", alphaDeploymentId)
                                                            .prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Every deployment whose repeaterdeployment_id column equals the given id.
   */
  @Override
  public List<LoggerDeployment> findLoggerDeploymentsForRepeater(int repeaterDeploymentId) {
    try {
      PreparedQuery<LoggerDeployment> query = queryBuilder().where()
                                                            .eq("repeaterdeployment_id", repeaterDeploymentId)
                                                            .prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Deletes every deployment whose id is not in the list and returns how many rows were removed,
   * so the list must name each deployment to keep.
   */
  @Override
  public int deleteAllDeploymentsExcludingList(List<Integer> deploymentIds) {
    try {
      DeleteBuilder<LoggerDeployment, Integer> deleteBuilder = deleteBuilder();
      deleteBuilder.where().notIn("id", deploymentIds);
      return deleteBuilder.delete();
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Loads each measurement by id, one query per id, and collects the deployment id it refers to
   * before deleting those deployments in one call. Each id must name an existing measurement of
   * type SoundSignal2; otherwise the cast or the dereference throws before anything is deleted.
   */
  @Override
  public int deleteAllDeploymentsAssociatedToMeasList(List<Integer> measIds) {
    final List<Integer> deployIds = new ArrayList<Integer>(measIds.size());
    for (Integer id : measIds) {
      deployIds.add(((SoundSignal2) getHelper().getMeasurementDao().queryForId(id)).getDeploymentId());
    }
    return deleteIds(deployIds);
  }
}
