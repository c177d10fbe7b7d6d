/*
 * Queries RepeaterMeasurement rows through ORMLite. Rows are selected by repeater deployment, by
 * area through a join on RepeaterDeployment, or by project through a further join on Area.
 * Time-slot queries filter measStartTime over a half-open range, from inclusive and to exclusive,
 * while date queries match measDate exactly or over an inclusive range. The database helper
 * supplies the related DAOs whose query builders are joined in. Each SQLException is logged and
 * rethrown wrapped in a RuntimeException, so callers only see unchecked failures.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.RepeaterMeasurement;
import eu.alvavan.common.android.model.db.dao.RepeaterMeasurementDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeaterMeasurementDaoImpl extends RuntimeExceptionDaoEx<RepeaterMeasurement, Integer> implements RepeaterMeasurementDao {
    private static final Logger log = LoggerFactory.getLogger(LoggerMeasurementDaoImpl.class);

    public RepeaterMeasurementDaoImpl(DatabaseHelper databaseHelper, Dao<RepeaterMeasurement, Integer> dao) {
        super(databaseHelper, dao);
    }

    @Override
    public List<RepeaterMeasurement> findMeasurementsForAreaInTimeSlot(int areaId, Date from, Date to) {
        // The deployment builder carries the area filter. Joining it into this DAO's builder
        // limits the measurements to deployments in that area before the time filter applies.
        try {
            QueryBuilder<RepeaterDeployment, Integer> repeaterDeploymentQueryBuilder = getHelper().getRepeaterDeploymentDao().queryBuilder();
            Where<RepeaterDeployment, Integer> repeaterDeploymentWhere = repeaterDeploymentQueryBuilder.where();
            repeaterDeploymentWhere.eq("area_id", areaId);
            getHelper().getRepeaterMeasurementDao().queryBuilder().join(repeaterDeploymentQueryBuilder);

            QueryBuilder<RepeaterMeasurement, Integer> qb = queryBuilder();
            qb.join(repeaterDeploymentQueryBuilder);
            // from is inclusive and to exclusive, so adjacent slots that share a boundary never
            // return the same measurement.
            Where<RepeaterMeasurement, Integer> where = qb.where();
            where.ge("measStartTime", from).and().lt("measStartTime", to);

            PreparedQuery<RepeaterMeasurement> prepare = qb.prepare();
            log.debug("Executing query: {}", prepare.getStatement());
            return query(prepare);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public RepeaterMeasurement findMeasurementForRepeaterDeploymentAndDate(int repeaterDeploymentId, Date measDate) {
        try {
            QueryBuilder<RepeaterMeasurement, Integer> qb = queryBuilder();
            // measDate must equal the given Date exactly. No ordering is requested, so with
            // several matches the last row in the returned order is chosen.
            Where<RepeaterMeasurement, Integer> where = qb.where();
            where.eq("RepeaterDeployment_id", repeaterDeploymentId).and().eq("measDate", measDate);


            PreparedQuery<RepeaterMeasurement> prepare = qb.prepare();
            log.debug("Executing query: {}", prepare.getStatement());

            List<RepeaterMeasurement> all = query(prepare);

            if(all == null || all.size() == 0) {
                return null;
            }

            return all.get(all.size() - 1);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public RepeaterMeasurement findMeasurementForRepeaterDeploymentInTimeSlot(int repeaterDeploymentId, Date from, Date to) {
        try {
            QueryBuilder<RepeaterMeasurement, Integer> qb = queryBuilder();
            // SQL range comparisons drop rows whose measStartTime is NULL, so the comparator below
            // can compare start times without null checks.
            Where<RepeaterMeasurement, Integer> where = qb.where();
            where.eq("RepeaterDeployment_id", repeaterDeploymentId).and().ge("measStartTime", from).and().lt("measStartTime", to);


            PreparedQuery<RepeaterMeasurement> prepare = qb.prepare();
            log.debug("Executing query: {}", prepare.getStatement());

            List<RepeaterMeasurement> all = query(prepare);

          //sort from oldest to newest date
            Collections.sort(all, (lhs, rhs) -> lhs.getMeasStartTime().compareTo(rhs.getMeasStartTime()));

            if(all.size() == 0) {
                return null;
            }

          //return the latest one
            return all.get(all.size() - 1);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<RepeaterMeasurement> findMeasurementsForRepeaterDeploymentBetweenDates(int repeaterDeploymentId, Date from, Date to) {
        try {
            QueryBuilder<RepeaterMeasurement, Integer> qb = queryBuilder();
            // Both bounds are inclusive here, unlike the half-open time-slot queries.
            Where<RepeaterMeasurement, Integer> where = qb.where();
            where.eq("RepeaterDeployment_id", repeaterDeploymentId).and().ge("measDate", from).and().le("measDate", to);


            PreparedQuery<RepeaterMeasurement> prepare = qb.prepare();
            log.debug("Executing query: {}", prepare.getStatement());
            return query(prepare);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Date findMaxMeasurementDateForRepeaterDeployment(int repeaterDeploymentId) {
        try {
            QueryBuilder<RepeaterMeasurement, Integer> qb = queryBuilder();
            // SQLite's date() reduces the maximum to its day as "yyyy-MM-dd" text. The time part
            // is lost, so the parsed Date falls on local midnight.
            qb.selectRaw("date(max(measDate))");
            Where<RepeaterMeasurement, Integer> where = qb.where();
            where.eq("RepeaterDeployment_id", repeaterDeploymentId);

            String prepareStatementString = qb.prepareStatementString();

            log.debug("Executing query: {}", prepareStatementString);
            GenericRawResults<String[]> strings = queryRaw(prepareStatementString);
            // With no matching rows max() yields NULL, which arrives as a null first column and
            // becomes a null result.
            String date = strings.getFirstResult()[0];

            if (date == null) {
                return null;
            }

            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<RepeaterMeasurement> findMeasurementsForProjectAndDate(int projectId, Date measDate) {
        try {
            // Filters Area by project, then joins RepeaterDeployment and then RepeaterMeasurement.
            // Only measurements of deployments in that project's areas remain.
            QueryBuilder<Area, Integer> areaQueryBuilder = getHelper().getAreaDao().queryBuilder();
            areaQueryBuilder.where().eq("project_id", projectId);

            QueryBuilder<RepeaterDeployment, Integer> repeaterDeploymentQueryBuilder = getHelper().getRepeaterDeploymentDao().queryBuilder();
            repeaterDeploymentQueryBuilder.join(areaQueryBuilder);


            QueryBuilder<RepeaterMeasurement, Integer> qb = queryBuilder();
            qb = qb.join(repeaterDeploymentQueryBuilder);
            // Exact equality on measDate, so the given Date must match the stored value exactly.
            qb.where().eq("measDate", measDate);

            PreparedQuery<RepeaterMeasurement> prepare = qb.prepare();

            return query(prepare);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<RepeaterMeasurement> findMeasurementsForAreaAndDate(int areaId, Date measDate) {
        try {
            QueryBuilder<RepeaterDeployment, Integer> repeaterDeploymentQueryBuilder = getHelper().getRepeaterDeploymentDao().queryBuilder();
            // The same exact-date match, limited to one area through the deployment join alone,
            // without touching Area.
            repeaterDeploymentQueryBuilder.where().eq("area_id", areaId);

            QueryBuilder<RepeaterMeasurement, Integer> qb = queryBuilder();
            qb = qb.join(repeaterDeploymentQueryBuilder);
            qb.where().eq("measDate", measDate);
            PreparedQuery<RepeaterMeasurement> prepare = qb.prepare();
            return query(prepare);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }
}
