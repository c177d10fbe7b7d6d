/*
 * Looks up and deletes DeviceSet rows by their name column, building each statement with the
 * inherited ORMLite query and delete builders. Both methods bind the name through a SelectArg, log
 * the prepared SQL at debug level, and turn any SQLException into an unchecked RuntimeException
 * after logging it, so callers need no checked-exception handling.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;

import eu.alvavan.common.android.model.db.DeviceSet;
import eu.alvavan.common.android.model.db.dao.DeviceSetDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;

import eu.alvavan.common.android.model.db.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose: Database Access for {@link DeviceSet}.
 */
public class DeviceSetDaoImpl extends RuntimeExceptionDaoEx<DeviceSet, Integer> implements DeviceSetDao {

    /**
     * Passes the helper and the wrapped ORMLite DAO for DeviceSet straight to the base class
     * constructor.
     */
    public DeviceSetDaoImpl(DatabaseHelper helper, Dao<DeviceSet, Integer> innerDao) {
        super(helper, innerDao);
    }


    private final static org.slf4j.Logger log = LoggerFactory.getLogger(DeviceSetDaoImpl.class);


    @Override
    public DeviceSet findDeviceSetForName(final String deviceSetName) {
        try {
            // The name goes in as a bound argument rather than inlined text, so a name holding
            // quotes is still matched literally.
            final SelectArg deviceSetNameArg = new SelectArg();
            deviceSetNameArg.setValue(deviceSetName);

            PreparedQuery<DeviceSet> preparedQuery = queryBuilder().where().eq("name", deviceSetNameArg).prepare();
            log.debug("Executing query: {}", preparedQuery.getStatement());
            // Only the first matching row comes back, so further sets sharing the same name are
            // not seen by callers.
            return queryForFirst(preparedQuery);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteDeviceSetForName(String deviceSetName) {
        try{
            // bind the name as an argument so quotes in it cannot break the statement
            final SelectArg deviceSetNameArg = new SelectArg();
            deviceSetNameArg.setValue(deviceSetName);

            final DeleteBuilder<DeviceSet, Integer> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("name", deviceSetNameArg);

            final PreparedDelete<DeviceSet> preparedDeleteStmt = deleteBuilder.prepare();
            log.debug("Executing query: {}", preparedDeleteStmt.getStatement());
            // Removes every row whose name equals the argument, not only the first one, unlike the
            // lookup above.
            delete(preparedDeleteStmt);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }

    }



}
