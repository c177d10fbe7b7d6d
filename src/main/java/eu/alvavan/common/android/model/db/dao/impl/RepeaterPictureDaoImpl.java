/*
 * Finds the picture attached to a repeater deployment with an ORMLite query on the
 * repeaterDeployment_id column. A failed query is logged and rethrown as an unchecked
 * RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import eu.alvavan.common.android.model.db.RepeaterPicture;
import eu.alvavan.common.android.model.db.dao.RepeaterPictureDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeaterPictureDaoImpl extends RuntimeExceptionDaoEx<RepeaterPicture, Integer> implements RepeaterPictureDao {
    private static final Logger log = LoggerFactory.getLogger(RepeaterPictureDaoImpl.class);

    public RepeaterPictureDaoImpl(DatabaseHelper databaseHelper, Dao<RepeaterPicture, Integer> dao) {
        super(databaseHelper, dao);
    }

    @Override
    public RepeaterPicture findRepeaterPictureForDeployment(int repeaterDeploymentId) {
        try {
            QueryBuilder<RepeaterPicture, Integer> qb = queryBuilder();
            Where<RepeaterPicture, Integer> where = qb.where();
            where.eq("repeaterDeployment_id", repeaterDeploymentId);
            PreparedQuery<RepeaterPicture> prepare = qb.prepare();
            log.debug("Executing query: {}", prepare.getStatement());
            // queryForFirst returns null when the deployment has no picture. No ordering is set,
            // so if several rows match, the first one the query returns is used.
            return queryForFirst(prepare);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }
}
