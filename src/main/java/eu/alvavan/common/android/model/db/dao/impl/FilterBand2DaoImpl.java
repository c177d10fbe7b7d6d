/*
 * Finds FilterBand2 rows for a pair of logger deployments and a correlation start time, and
 * bulk-deletes every row whose id is not in a keep list. Both methods rethrow any SQLException as
 * a RuntimeException after logging it.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.FilterBand2;
import eu.alvavan.common.android.model.db.dao.FilterBand2Dao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import eu.alvavan.common.android.model.db.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose: Database Access for {@link FilterBand2}.
 */
public class FilterBand2DaoImpl extends RuntimeExceptionDaoEx<FilterBand2, Integer> implements FilterBand2Dao {

    public FilterBand2DaoImpl(DatabaseHelper helper, Dao<FilterBand2, Integer> innerDao) {
        super(helper, innerDao);
    }

    private final static org.slf4j.Logger log = LoggerFactory.getLogger(FilterBand2DaoImpl.class);

    @Override
    public List<FilterBand2> findFilterBandsForLoggerDeploymentsAndDate(int loggerDeployment1Id, int loggerDeployment2Id, Date corrStartTime) {
        try {
            // All three conditions must hold and the deployment ids are matched by position: a row
            // stored with 7 as deployment 1 and 9 as deployment 2 is not found by a call passing
            // (9, 7). The start time must be exactly equal, not within a range.
            PreparedQuery<FilterBand2> preparedQuery = queryBuilder().where()
                    .eq("loggerDeployment1_id", loggerDeployment1Id)
                    .and().eq("loggerDeployment2_id", loggerDeployment2Id)
                    .and().eq("corrStartTime", corrStartTime)
                    .prepare();
            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public int deleteAllFilterBandsExcludingList(List<Integer> filterBandIds) {
        try {
            DeleteBuilder<FilterBand2, Integer> db = deleteBuilder();
            db.where().notIn("id", filterBandIds);
            // Returns the number of rows removed; with ids 1 to 4 stored and a keep list of [2,
            // 4], rows 1 and 3 go and the result is 2.
            return db.delete();
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }
}
