/*
 * Finds SoundSignal rows whose measStartTime lies in a half-open time window, limited to one area
 * or to one project. Both limits work by joining query builders: SoundSignal to Measurement to
 * LoggerDeployment, and for a project on to Area filtered by project_id. The two project methods
 * share loadSoundSignalInTimeSlot, which throws SQLException. The public methods log that
 * exception and rethrow it wrapped in a RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.dao.SoundSignalDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.datetime.DateUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class SoundSignalDaoImpl extends RuntimeExceptionDaoEx<SoundSignal, Integer> implements SoundSignalDao {
    private static final Logger log = LoggerFactory.getLogger(SoundSignalDaoImpl.class);

    public SoundSignalDaoImpl(DatabaseHelper databaseHelper, Dao<SoundSignal, Integer> dao) {
        super(databaseHelper, dao);
    }


    @Override
    public List<SoundSignal> findSoundSignalsForProjectInTimeSlot(int projectId, Date from) {
        try {
            // The window ends at from advanced by 20 in whatever unit DateUtils.add counts, so
            // callers get a fixed-length slot starting at from.
            return loadSoundSignalInTimeSlot(projectId, from, DateUtils.add(from, 20));
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<SoundSignal> findSoundSignalsForAreaInTimeSlot(int areaId, Date from, Date to) {
        try {
            QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQueryBuilder = getHelper().getLoggerDeploymentDao().queryBuilder();
            Where<LoggerDeployment, Integer> loggerDeploymentWhere = loggerDeploymentQueryBuilder.where();
            // The area filter sits on the deployment builder. The chain below joins SoundSignal to
            // Measurement and Measurement to that filtered LoggerDeployment.
            loggerDeploymentWhere.eq("area_id", areaId);

            QueryBuilder<Measurement, Integer> measurementQueryBuilder = getHelper().getMeasurementDao().queryBuilder();
            QueryBuilder<Measurement, Integer> p = measurementQueryBuilder.join(loggerDeploymentQueryBuilder);

            QueryBuilder<SoundSignal, Integer> qb = queryBuilder();
            qb.join(p);
            // from is inclusive and to exclusive, so back-to-back windows never return the same
            // signal twice.
            Where<SoundSignal, Integer> where = qb.where();
            where.ge("measStartTime", from ).and().lt( "measStartTime", to);

            PreparedQuery<SoundSignal> prepare = qb.prepare();

            log.debug("Executing query: {}",prepare.getStatement());
            return query(prepare);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each join nests the previous builder, so the project filter on Area reaches SoundSignal
     * through LoggerDeployment and Measurement. The SQLException is left to the public callers to
     * wrap.
     */
    private List<SoundSignal> loadSoundSignalInTimeSlot(int projectId, Date from, Date to) throws SQLException {
        QueryBuilder<Area, Integer> areaQueryBuilder = getHelper().getAreaDao().queryBuilder();
        areaQueryBuilder.where().eq("project_id", projectId);
        QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQueryBuilder = getHelper().getLoggerDeploymentDao().queryBuilder();
        loggerDeploymentQueryBuilder.join(areaQueryBuilder);
        QueryBuilder<Measurement, Integer> measurementQueryBuilder = getHelper().getMeasurementDao().queryBuilder();
        measurementQueryBuilder.join(loggerDeploymentQueryBuilder);

        QueryBuilder<SoundSignal, Integer> qb = queryBuilder();
        qb.join(measurementQueryBuilder);
        Where<SoundSignal, Integer> where = qb.where();
        where.ge("measStartTime", from ).and().lt( "measStartTime", to);
        PreparedQuery<SoundSignal> prepare = qb.prepare();

        log.debug("Executing query: {}",prepare.getStatement());
        return query(prepare);
    }

    /**
     * The same project query, but with an explicit exclusive end instead of the fixed-length slot
     * of the two-argument overload.
     */
    @Override
    public List<SoundSignal> findSoundSignalsForProjectInTimeSlot(int projectId, Date from, Date to) {
        try {
            return loadSoundSignalInTimeSlot(projectId, from, to);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }
}
