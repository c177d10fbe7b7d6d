/*
 * Fetches the FilterBand rows belonging to one correlation, selected by their correlation_id
 * column; the SQL is logged at debug level and any SQLException is logged and rethrown unchecked.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.FilterBand;
import eu.alvavan.common.android.model.db.dao.FilterBandDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

import eu.alvavan.common.android.model.db.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose: Database Access for {@link FilterBand}.
 */
public class FilterBandDaoImpl extends RuntimeExceptionDaoEx<FilterBand, Integer> implements FilterBandDao {

    /**
     * Passes the helper and the wrapped ORMLite DAO for FilterBand straight to the base class
     * constructor.
     */
    public FilterBandDaoImpl(DatabaseHelper helper, Dao<FilterBand, Integer> innerDao) {
        super(helper, innerDao);
    }


    private final static org.slf4j.Logger log = LoggerFactory.getLogger(FilterBandDaoImpl.class);


    @Override
    public List<FilterBand> findFilterBandsForCorrelation(int correlationId) {
        try {
            PreparedQuery<FilterBand> preparedQuery = queryBuilder().where().eq("correlation_id", correlationId).prepare();
            log.debug("Executing query: {}", preparedQuery.getStatement());
            // Returns all matching rows, or an empty list when the correlation has none.
            return query(preparedQuery);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }
}
