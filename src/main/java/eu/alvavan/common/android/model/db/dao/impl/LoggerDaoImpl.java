/*
 * Queries the Logger table by serial number, by device type and by device-set membership, and maps
 * deployment ids to logger serial numbers. Set and deployment lookups join through the DeviceSet,
 * LoggerSetEntry and LoggerDeployment DAOs obtained from the helper. Every method logs its SQL at
 * debug level and turns a SQLException into a RuntimeException after logging it.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import eu.alvavan.common.android.model.db.DeviceSet;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.LoggerSetEntry;
import eu.alvavan.common.android.model.db.dao.LoggerDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.data.device.DeviceSeries;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Purpose: Database Access for {@link Logger}.
 */
public class LoggerDaoImpl extends RuntimeExceptionDaoEx<Logger, Integer> implements LoggerDao {

    public LoggerDaoImpl(DatabaseHelper helper, Dao<Logger, Integer> innerDao) {
        super(helper, innerDao);
    }


    /**
     * Fully qualified because the simple name Logger refers to the imported entity class in this
     * file.
     */
    private final static org.slf4j.Logger log = LoggerFactory.getLogger(LoggerDaoImpl.class);


    @Override
    public Logger findLoggerForSerialNo(int serialNo) {
        try {
            PreparedQuery<Logger> preparedQuery = queryBuilder().where().eq("serialNo", serialNo).prepare();
            log.debug("Executing query: {}", preparedQuery.getStatement());
            // Only the first row with this serial number is returned; any further rows sharing it
            // are not seen.
            return queryForFirst(preparedQuery);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Logger> findLoggersForDeviceSet(String deviceSetName) {
        try {
            final SelectArg deviceSetNameArg = new SelectArg();
            deviceSetNameArg.setValue(deviceSetName);

            QueryBuilder<DeviceSet, Integer> deviceSetQb = getHelper().getDeviceSetDao().queryBuilder();
            // The set name is bound as an argument, and the filter sits on the innermost builder
            // of the chain logger to set entry to device set.
            deviceSetQb.where().eq("name", deviceSetNameArg);

            QueryBuilder<LoggerSetEntry, Integer> loggerSetEntryQb = getHelper().getLoggerSetEntryDao().queryBuilder();
            loggerSetEntryQb.join(deviceSetQb);

            PreparedQuery<Logger> pq = queryBuilder().join(loggerSetEntryQb).prepare();
            log.debug("Executing query: {}", pq.getStatement());
            return query(pq);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Integer> findLoggerSerialNosForDeploymentIds(List<Integer> loggerDeploymentIds) {
        try {
            QueryBuilder<LoggerDeployment, Integer> ldQb = getHelper().getLoggerDeploymentDao().queryBuilder();
            ldQb.where().in("id", loggerDeploymentIds);

            // Only id and serialNo are read, so the Logger objects carry no other fields; distinct
            // folds repeats, so if deployments 5 and 6 both belong to one logger, its serial
            // number appears once.
            PreparedQuery<Logger> pq = queryBuilder().join(ldQb).selectColumns("id").selectColumns("serialNo").distinct().prepare();
            log.debug("Executing query: {}", pq.getStatement());
            List<Logger> queryPrepare = query(pq);

            ArrayList<Integer> loggerSerialNos = new ArrayList<Integer>();
            for (Logger l : queryPrepare) {
                // Only serial numbers are returned, in the order the rows come back; an empty
                // result gives an empty list.
                loggerSerialNos.add(l.getSerialNo());
            }

            return loggerSerialNos;
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Logger> findLoggersForLoggerType(DeviceSeries loggerType) {
        try {
            PreparedQuery<Logger> preparedQuery = queryBuilder().where().eq("type", loggerType).prepare();
            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Logger> findLoggersWithUnMatchingLoggerType(DeviceSeries loggerType) {
        try {
            // NOT (type = ?) follows SQL null logic, so loggers whose type is NULL appear neither
            // here nor in the result of findLoggersForLoggerType.
            PreparedQuery<Logger> preparedQuery = queryBuilder().where().not().eq("type", loggerType).prepare();
            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }
}
