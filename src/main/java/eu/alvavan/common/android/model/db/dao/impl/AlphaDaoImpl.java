/*
 * Looks up Alpha records in three ways: one by serial number, a list by type, and the serial
 * numbers of the alphas behind a set of deployment ids. Each method builds an ORMLite query, logs
 * its SQL at debug level and runs it through the inherited query methods. On SQLException it logs
 * the error and rethrows it wrapped in an unchecked RuntimeException, so callers never handle
 * checked exceptions.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.dao.AlphaDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.data.device.DeviceModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlphaDaoImpl extends RuntimeExceptionDaoEx<Alpha, Integer> implements AlphaDao {
    private static final Logger log = LoggerFactory.getLogger(AlphaDaoImpl.class);

    public AlphaDaoImpl(DatabaseHelper databaseHelper, Dao<Alpha, Integer> alphaDao) {
        super(databaseHelper, alphaDao);
    }

    @Override
    public Alpha findAlphaForSerialNo(int serialNo) {
        try {
            // queryForFirst yields null when no row has this serial number. When several rows
            // share it, only one of them is returned.
            PreparedQuery<Alpha> q = queryBuilder().where().eq("serialNo", serialNo).prepare();
            
            log.debug("Executing query: {}", q.getStatement());
            return queryForFirst(q);
        } catch (SQLException e) {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public List<Alpha> findAlphasForAlphaType(DeviceModel alphaType) {
        try {
            PreparedQuery<Alpha> q = queryBuilder().where().eq("type", alphaType).prepare();
            
            log.debug("Executing query: {}", q.getStatement());
            return query(q);
        } catch (SQLException e) {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public List<Integer> findAlphaSerialNosForDeploymentIds(List<Integer> alphaDeploymentIds) {
        try {

            // This deployment builder carries only the id filter. Joining it below keeps only the
            // alphas that those deployments reference.
            QueryBuilder<AlphaDeployment, Integer> deploymentQuery = getHelper().getAlphaDeploymentDao().queryBuilder();
            deploymentQuery.where().in("id", alphaDeploymentIds);
            
            QueryBuilder<Alpha, Integer> alphaQuery = queryBuilder();
            // Only id and serialNo are selected. distinct collapses the repeats that appear when
            // one alpha has several of the given deployments: if ids 5 and 6 both deploy the same
            // alpha, one serial number results.
            PreparedQuery<Alpha> q 
                = alphaQuery
                    .join(deploymentQuery)
                    .selectColumns("id")
                    .selectColumns("serialNo")
                    .distinct()
                    .prepare();

            // These Alpha objects hold only the two selected columns, so they are used just for
            // their serial numbers.
            List<Alpha> alphas = query(q);

            List<Integer> alphaSerialNos = new ArrayList<Integer>();
            for (Alpha alpha : alphas) {
                alphaSerialNos.add(alpha.getSerialNo());
            }

            return alphaSerialNos;
        } catch (SQLException e) {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }
}
