/*
 * Answers Measurement queries scoped to a logger deployment, an area or a project by chaining
 * ORMLite query builders. A project filter on Area is joined into a LoggerDeployment builder, and
 * that builder is joined into the Measurement builder. Area filters start at LoggerDeployment, and
 * deployment filters test the loggerDeployment_id column directly. The min/max date methods select
 * one raw aggregate, run it through queryRaw and parse the first column as yyyy-MM-dd, returning
 * null when the aggregate is null. Other DAOs are reached through getHelper(), and each caught
 * SQLException is logged and rethrown as a RuntimeException, so callers handle no checked
 * exceptions.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import android.annotation.SuppressLint;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementEventEntry;
import eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.sound.SoundPurpose;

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
 * Logger Measurement Dao Implementation.
 *
 */
@SuppressLint("SimpleDateFormat")
public class LoggerMeasurementDaoImpl extends RuntimeExceptionDaoEx<Measurement, Integer> implements
    LoggerMeasurementDao
{
  /**
   * One static logger is shared by all instances; most queries log their SQL text at debug level
   * before they run.
   */
  private static final Logger log = LoggerFactory.getLogger(LoggerMeasurementDaoImpl.class);

  /**
   * The helper and the wrapped ORMLite Dao go to RuntimeExceptionDaoEx; the methods below reach
   * the Area, LoggerDeployment and MeasurementEventEntry DAOs through getHelper().
   */
  public LoggerMeasurementDaoImpl(DatabaseHelper databaseHelper, Dao<Measurement, Integer> innerDao)
  {
    super(databaseHelper, innerDao);
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementsForProjectAndDate(int, java.util.Date)
   */
  @Override
  public List<Measurement> findMeasurementsForProjectAndDate(int projectId, Date date)
  {
    try {
      // The innermost filter keeps the project's areas; joining this builder into the deployment
      // builder keeps only deployments that lie in those areas.
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);

      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
          .getLoggerDeploymentDao().queryBuilder();
      loggerDeploymentQb.join(areaQb);

      // The deployment builder brings its own area join along, so measDate is compared only for
      // measurements of the project; the comparison is exact equality with the given Date value.
      PreparedQuery<Measurement> query = queryBuilder().join(loggerDeploymentQb).where()
          .eq("measDate", date).prepare();
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      // The SQLException is wrapped as unchecked so the interface method needs no throws clause.
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementsForAreaAndDate(int, java.util.Date)
   */
  @Override
  public List<Measurement> findMeasurementsForAreaAndDate(int areaId, Date date)
  {
    try {
      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
          .getLoggerDeploymentDao().queryBuilder();
      // The deployment row holds area_id itself, so an area filter needs no join to Area.
      loggerDeploymentQb.where().eq("area_id", areaId);

      PreparedQuery<Measurement> query = queryBuilder().join(loggerDeploymentQb).where()
          .eq("measDate", date).prepare();
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementsForArea(int)
   */
  @Override
  public List<Measurement> findMeasurementsForArea(int areaId)
  {
    try {
      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
          .getLoggerDeploymentDao().queryBuilder();
      loggerDeploymentQb.where().eq("area_id", areaId);

      // No where clause is added on Measurement, so every measurement of every deployment in the
      // area is returned.
      PreparedQuery<Measurement> query = queryBuilder().join(loggerDeploymentQb).prepare();
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementsForProject(int)
   */
  @Override
  public List<Measurement> findMeasurementsForProject(int projectId)
  {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);

      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
          .getLoggerDeploymentDao().queryBuilder();
      loggerDeploymentQb.join(areaQb);

      // This is the same three-table chain as the project-and-date query, but with no date
      // condition.
      PreparedQuery<Measurement> query = queryBuilder().join(loggerDeploymentQb).prepare();

      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementForLoggerDeploymentAndDate(int, java.util.Date)
   */
  @Override
  public Measurement findMeasurementForLoggerDeploymentAndDate(int deploymentId, Date date)
  {

    try {
      // Both conditions must hold; more than one row can match, and the method reduces them to one
      // below.
      PreparedQuery<Measurement> query = queryBuilder().where()
          .eq("loggerDeployment_id", deploymentId).and()
          .eq("measDate", date).prepare();
      log.debug("Executing query: {}", query.getStatement());
      List<Measurement> result = query(query);
      // An empty result gives null rather than an exception.
      if (result == null || result.size() == 0) {
        return null;
      }

      // The last row in the returned list is used; no ORDER BY is set, so which row comes last
      // follows the database's row order.
      return result.get(result.size() - 1);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementsCountForProject(int)
   */
  @Override
  public long findMeasurementsCountForProject(int projectId)
  {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);

      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
          .getLoggerDeploymentDao().queryBuilder();
      loggerDeploymentQb.join(areaQb);

      // countOf returns the number of rows that findMeasurementsForProject would load, without
      // building the objects.
      return queryBuilder().join(loggerDeploymentQb).countOf();
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementsForLoggerDeploymentBetweenDates(int, java.util.Date, java.util.Date)
   */
  @Override
  public List<Measurement> findMeasurementsForLoggerDeploymentBetweenDates(int deploymentId,
      Date startDate, Date endDate)
  {
    try {
      // Both bounds are inclusive (ge and le): if startDate equals endDate, the query still
      // returns measurements whose measDate is that exact value.
      PreparedQuery<Measurement> query = queryBuilder().where()
          .eq("loggerDeployment_id", deploymentId).and()
          .ge("measDate", startDate).and().le("measDate", endDate)
          .prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementForLoggerDeploymentInTimeSlot(int, java.util.Date, java.util.Date)
   */
  @Override
  public Measurement findMeasurementForLoggerDeploymentInTimeSlot(int deploymentId, Date min,
      Date max)
  {
    try {
      // The window is half-open on measStartTime, [min, max): a measurement that starts exactly at
      // max falls into the next slot, not this one. The SQL comparisons also drop rows whose start
      // time is null.
      PreparedQuery<Measurement> query = queryBuilder().where()
          .eq("loggerDeployment_id", deploymentId).and()
          .ge("measStartTime", min).and()
          .lt("measStartTime", max).prepare();
      log.debug("Executing query: {}", query.getStatement());
      List<Measurement> measurements = query(query);
      // The query sets no order, so rows are sorted in memory by ascending start time. The ge/lt
      // filters mean every row here has a non-null start time for compareTo.
      Collections.sort(measurements, new Comparator<Measurement>() {
        @Override
        public int compare(Measurement lhs, Measurement rhs)
        {
          return lhs.getMeasStartTime().compareTo(rhs.getMeasStartTime());
        }
      });
      // With no measurement in the window, the method returns null.
      if (measurements.size() == 0) {
        return null;
      }
      // return latest measurement in timeslot
      return measurements.get(measurements.size() - 1);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMinMeasurementDateForProject(int)
   */
  @Override
  public Date findMinMeasurementDateForProject(int projectId)
  {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);

      QueryBuilder<LoggerDeployment, Integer> deploymentQb = getHelper().getLoggerDeploymentDao()
          .queryBuilder();
      deploymentQb.join(areaQb);

      // selectRaw replaces the entity columns with a single expression; date() cuts the earliest
      // measDate down to its day as text.
      QueryBuilder<Measurement, Integer> measurementQb = queryBuilder().selectRaw(
          "date(min(measDate))");
      measurementQb.join(deploymentQb);

      // The builder becomes plain SQL text because a raw select can't be mapped back to
      // Measurement objects; queryRaw returns rows as string arrays instead.
      String query = measurementQb.prepareStatementString();
      log.debug("Executing query: {}", query);

      GenericRawResults<String[]> result = queryRaw(query);

      // An aggregate without GROUP BY yields one row even when nothing matches, and then column 0
      // is null.
      String[] res = result.getFirstResult();
      String dbDate = res[0];
      if (dbDate == null) {
        return null;
      }

      // The text is parsed with the default time zone, so the result is midnight of that day on
      // the device's clock.
      return new SimpleDateFormat("yyyy-MM-dd").parse(dbDate);

    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    } catch (ParseException e) {
      // A parse failure is rethrown unchecked without being logged.
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMaxMeasurementDateForProject(int)
   */
  @Override
  public Date findMaxMeasurementDateForProject(int projectId)
  {
    try {
      QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
      areaQb.where().eq("project_id", projectId);

      QueryBuilder<LoggerDeployment, Integer> deploymentQb = getHelper().getLoggerDeploymentDao()
          .queryBuilder();
      deploymentQb.join(areaQb);

      // This is the same chain as the minimum query but with max, so it gives the day of the
      // latest measurement.
      QueryBuilder<Measurement, Integer> measurementQb = queryBuilder().selectRaw(
          "date(max(measDate))");
      measurementQb.join(deploymentQb);

      String query = measurementQb.prepareStatementString();
      log.debug("Executing query: {}", query);

      GenericRawResults<String[]> result = queryRaw(query);

      String[] res = result.getFirstResult();
      String dbDate = res[0];
      // Null means the project has no measurements.
      if (dbDate == null) {
        return null;
      }

      return new SimpleDateFormat("yyyy-MM-dd").parse(dbDate);

    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findListeningMeasurementsWithOutEvents()
   */
  @Override
  public List<Measurement> findListeningMeasurementsWithOutEvents()
  {

    try {
      // The result starts empty and only gets filtered rows, so the method returns an empty list,
      // not null, when nothing qualifies.
      List<Measurement> result = new ArrayList<Measurement>();

      QueryBuilder<MeasurementEventEntry, Integer> measurementEventEntryQb = getHelper()
          .getMeasurementEventEntryDao().queryBuilder();

      // With leftJoin, each measurement is kept even without an event entry; this null test on the
      // joined side then keeps only measurements that no entry references.
      measurementEventEntryQb.where().isNull("measurement_id");

      PreparedQuery<Measurement> query = queryBuilder().leftJoin(measurementEventEntryQb).prepare();
      log.debug("Executing query: {}", query.getStatement());

      List<Measurement> measurements = query(query);
      // The sound purpose filter runs in Java after loading, so rows whose signal purpose isn't
      // MICROPHONE are read and then dropped.
      for (Measurement measurement : measurements) {
        if (measurement.getSoundSignal().getSoundSignalPurpose() == SoundPurpose.MICROPHONE) {
          result.add(measurement);
        }
      }
      return result;
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }

  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementsForIds(java.util.Collection)
   */
  @Override
  public List<Measurement> findMeasurementsForIds(Collection<Integer> measurementIds)
  {
    try {
      // Rows are matched on their id against the given ids; the id collection is bound by the
      // query builder rather than concatenated.
      PreparedQuery<Measurement> query = queryBuilder().where()
          .in("id", measurementIds).prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMeasurementsForAreaInTimeSlot(int, java.util.Date, java.util.Date)
   */
  @Override
  public List<Measurement> findMeasurementsForAreaInTimeSlot(int areaId, Date min, Date max)
  {
    try {
      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
          .getLoggerDeploymentDao().queryBuilder();
      // Deployments are filtered by area so that the join below limits measurements to that area.
      loggerDeploymentQb.where().eq("area_id", areaId);

      QueryBuilder<Measurement, Integer> measQb = getHelper().getMeasurementDao().queryBuilder();
      measQb.join(loggerDeploymentQb);

      // This uses the same half-open [min, max) window on measStartTime as the single-deployment
      // lookup. All matches are returned, unsorted, in database order.
      PreparedQuery<Measurement> query = queryBuilder().join(loggerDeploymentQb).where()
          .ge("measStartTime", min).and()
          .lt("measStartTime", max).prepare();
      log.debug("Executing query: {}", query.getStatement());
      return query(query);
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds raw SQL that groups the given measurements by their deployment's area and takes the
   * first and last start time per area.
   */
  public Map<Integer, List<Date>> findMeasurementStartRangesForIdsGroupedByAreaId(
      Collection<Integer> measurementIds)
  {
    // Null or empty ids return before any SQL is built, so the IN list below is never empty.
    if (measurementIds == null || measurementIds.isEmpty()) {
      return null;
    }
    try {
      StringBuilder sb = new StringBuilder();
      sb.append("select l.area_id, min(measStartTime), max(measStartTime) ");
      sb.append(" from measurement m ");
      sb.append("join loggerdeployment l on l.id = m.loggerDeployment_id ");
      sb.append("where m.id in (");
      // The counter puts a comma after every id except the last; for example, ids 3, 7 and 9 give
      // "in (3,7,9)".
      int i = 0;
      for (Integer measId : measurementIds) {
        sb.append(measId);
        if (i < measurementIds.size() - 1) {
          sb.append(",");
        }
        i++;
      }
      sb.append(") group by l.area_id");

      String query = sb.toString();
      log.debug("Executing query: {}", query);

      // Each row has three string columns: area id, earliest start time and latest start time.
      GenericRawResults<String[]> result = queryRaw(query);

      // rows are only logged, no map is built
      for (String[] row : result) {
        log.debug("area-id " + row[0] + " min " + row[1] + " max " + row[2]);
      }

      return null;
    } catch (RuntimeException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMinMeasurementDateForLoggerDeployment(int)
   */
  @Override
  public Date findMinMeasurementDateForLoggerDeployment(int deploymentId)
  {
    try {

      QueryBuilder<Measurement, Integer> measurementQb = queryBuilder().selectRaw(
          "date(min(measDate))");
      // The deployment id is tested directly on Measurement, so no join is needed.
      measurementQb.where().eq("loggerDeployment_id", deploymentId);

      String query = measurementQb.prepareStatementString();
      log.debug("Executing query: {}", query);

      GenericRawResults<String[]> result = queryRaw(query);

      String[] res = result.getFirstResult();
      String dbDate = res[0];
      // Null means the deployment has no measurements.
      if (dbDate == null) {
        return null;
      }

      return new SimpleDateFormat("yyyy-MM-dd").parse(dbDate);

    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMaxMeasurementDateForLoggerDeployment(int)
   */
  @Override
  public Date findMaxMeasurementDateForLoggerDeployment(int deploymentId)
  {
    try {

      QueryBuilder<Measurement, Integer> measurementQb = queryBuilder().selectRaw(
          "date(max(measDate))");
      measurementQb.where().eq("loggerDeployment_id", deploymentId);

      String query = measurementQb.prepareStatementString();
      log.debug("Executing query: {}", query);

      GenericRawResults<String[]> result = queryRaw(query);

      String[] res = result.getFirstResult();
      String dbDate = res[0];
      if (dbDate == null) {
        return null;
      }

      return new SimpleDateFormat("yyyy-MM-dd").parse(dbDate);

    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMaxMeasurementDateForArea(int)
   */
  @Override
  public Date findMaxMeasurementDateForArea(int areaId)
  {
    try {

      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
          .getLoggerDeploymentDao().queryBuilder();
      // The area filter sits on the deployment builder, and the join below applies it to
      // measurements.
      loggerDeploymentQb.where().eq("area_id", areaId);

      QueryBuilder<Measurement, Integer> measurementQb = queryBuilder().selectRaw(
          "date(max(measDate))");
      measurementQb.join(loggerDeploymentQb);

      String query = measurementQb.prepareStatementString();
      log.debug("Executing query: {}", query);

      GenericRawResults<String[]> result = queryRaw(query);

      String[] res = result.getFirstResult();
      String dbDate = res[0];
      // Null means no deployment in the area has a measurement.
      if (dbDate == null) {
        return null;
      }

      return new SimpleDateFormat("yyyy-MM-dd").parse(dbDate);

    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMinMeasurementDateForArea(int)
   */
  @Override
  public Date findMinMeasurementDateForArea(int areaId)
  {
    try {

      QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
          .getLoggerDeploymentDao().queryBuilder();
      loggerDeploymentQb.where().eq("area_id", areaId);

      // This mirrors the area maximum query but returns the day of the earliest measurement.
      QueryBuilder<Measurement, Integer> measurementQb = queryBuilder().selectRaw(
          "date(min(measDate))");
      measurementQb.join(loggerDeploymentQb);

      String query = measurementQb.prepareStatementString();
      log.debug("Executing query: {}", query);

      GenericRawResults<String[]> result = queryRaw(query);

      String[] res = result.getFirstResult();
      String dbDate = res[0];
      if (dbDate == null) {
        return null;
      }

      return new SimpleDateFormat("yyyy-MM-dd").parse(dbDate);

    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMinMeasurementDateForProjectWithNullLeakScore(int)
   */
  @Override
  public Date findMinMeasurementDateForProjectWithNullLeakScore(int projectId)
  {
    try {

      StringBuilder sb = new StringBuilder();
      // This hand-written SQL has no date() wrapper, so the raw stored measDate comes back.
      // SimpleDateFormat.parse(String) reads only the leading yyyy-MM-dd part and ignores any
      // trailing text.
      sb.append("select min(measDate) from measurement m");
      sb.append(" join loggerdeployment on m.loggerDeployment_id= loggerdeployment.id");
      sb.append(" join area on loggerdeployment.area_id = area.id");
      sb.append(" where m.leakScore is null");
      // The ? placeholder is filled from the argument passed to queryRaw, not concatenated into
      // the SQL.
      sb.append(" and (area.project_id = ? ) ");

      String query = sb.toString();

      // queryRaw takes its arguments as strings, so the project id is converted first.
      GenericRawResults<String[]> result = queryRaw(query, Integer.toString(projectId));

      String[] res = result.getFirstResult();
      String dbDate = res[0];
      // Null means every measurement of the project already has a leakScore, or the project has
      // none.
      if (dbDate == null) {
        return null;
      }

      return new SimpleDateFormat("yyyy-MM-dd").parse(dbDate);

    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#findMaxMeasurementDateForProjectWithNullLeakScore(int)
   */
  @Override
  public Date findMaxMeasurementDateForProjectWithNullLeakScore(int projectId)
  {
    try {

      StringBuilder sb = new StringBuilder();
      // This is the same query as the minimum variant but with max(measDate); the placeholder and
      // parsing rules are identical.
      sb.append("select max(measDate) from measurement m");
      sb.append(" join loggerdeployment on m.loggerDeployment_id= loggerdeployment.id");
      sb.append(" join area on loggerdeployment.area_id = area.id");
      sb.append(" where m.leakScore is null");
      sb.append(" and (area.project_id = ? ) ");

      String query = sb.toString();

      GenericRawResults<String[]> result = queryRaw(query, Integer.toString(projectId));

      String[] res = result.getFirstResult();
      String dbDate = res[0];
      // Null means no measurement of the project lacks a leakScore.
      if (dbDate == null) {
        return null;
      }

      return new SimpleDateFormat("yyyy-MM-dd").parse(dbDate);

    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.LoggerMeasurementDao#deleteAllMeasurementsExcludingList(java.util.List)
   */
  @Override
  public int deleteAllMeasurementsExcludingList(List<Integer> excludeList)
  {
    try {
      DeleteBuilder<Measurement, Integer> deleteBuilder = deleteBuilder();
      // The condition is negated: every measurement whose id is not in excludeList is deleted.
      deleteBuilder.where().notIn("id", excludeList);
      // Returns the number of rows removed.
      return deleteBuilder.delete();
    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

}
