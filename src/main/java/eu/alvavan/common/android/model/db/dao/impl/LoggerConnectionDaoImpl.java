/*
 * Finds LoggerConnection rows either for a whole project or for one exact pair of logger
 * deployments. The project lookup chains two joins, connection to deployment and deployment to
 * area, with the project filter placed on the innermost area builder. Errors are logged and
 * rethrown as RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerConnection;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.dao.LoggerConnectionDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

import eu.alvavan.common.android.model.db.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose: Database Access for {@link LoggerConnection}.
 */
public class LoggerConnectionDaoImpl extends RuntimeExceptionDaoEx<LoggerConnection, Integer> implements LoggerConnectionDao {

    public LoggerConnectionDaoImpl(DatabaseHelper helper, Dao<LoggerConnection, Integer> innerDao) {
        super(helper, innerDao);
    }


    private final static org.slf4j.Logger log = LoggerFactory.getLogger(LoggerConnectionDaoImpl.class);


    @Override
    public List<LoggerConnection> findLoggerConnectionsForProject(int projectId) {
        try {
            QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao().queryBuilder();
            areaQb.where().eq("project_id", projectId);

            QueryBuilder<LoggerDeployment, Integer> ldQb = getHelper().getLoggerDeploymentDao().queryBuilder();
            // Joining the area builder here carries its project_id condition into the deployment
            // query, so only deployments in areas of that project remain.
            ldQb.join(areaQb);


            // The outer join keeps only connections linked to one of those deployments, completing
            // the chain connection to deployment to area to project.
            PreparedQuery<LoggerConnection> preparedQuery = queryBuilder().join(ldQb).prepare();
            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<LoggerConnection> findLoggerConnectionsForDeployments(int loggerDeployment1Id, int loggerDeployment2Id) {
        try {
            // Deployment ids are matched by position, so a call with (3, 8) and one with (8, 3)
            // select different rows.
            PreparedQuery<LoggerConnection> preparedQuery = queryBuilder().where()
                    .eq("loggerDeployment1_id", loggerDeployment1Id)
                    .and().eq("loggerDeployment2_id", loggerDeployment2Id).prepare();
            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);
        } catch (SQLException e) {
            log.error("Error executing query", e);
            throw new RuntimeException(e);
        }
    }
}
