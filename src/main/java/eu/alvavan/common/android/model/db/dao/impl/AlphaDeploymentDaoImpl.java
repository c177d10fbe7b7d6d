/*
 * Reads AlphaDeployment rows by area, project, alpha or serial number, id and date window. Project
 * filters come from joining an Area query on project_id, and serial-number filters from joining an
 * Alpha query. A deployment counts as current while its collectTime is null. Most methods build
 * ORMLite queries; the raw SQL ones that select only some columns reload the full row with
 * queryForId. Date bounds are widened to whole days with DateUtils, and SQLException from builder
 * queries is logged and rethrown as RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import android.annotation.SuppressLint;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.dao.AlphaDeploymentDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.timing.StopWatch;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlphaDeploymentDaoImpl extends RuntimeExceptionDaoEx<AlphaDeployment, Integer> implements
        AlphaDeploymentDao
{
    private static final Logger log = LoggerFactory.getLogger(AlphaDeploymentDaoImpl.class);

    public AlphaDeploymentDaoImpl(DatabaseHelper databaseHelper,
            Dao<AlphaDeployment, Integer> AlphaDeploymentDao)
    {
        super(databaseHelper, AlphaDeploymentDao);
    }

    @Override
    public List<AlphaDeployment> findAlphaDeploymentsForAreaInDateRange(int areaId, Date dateFrom,
            Date dateTo)
    {
        try
        {
            // The range is widened to whole days: from the start of dateFrom up to, but excluding,
            // dateTo plus one day, so deployments on the last day are included. For example,
            // dateTo of the 5th gives an upper bound of the 6th at midnight.
            dateFrom = DateUtils.startOfDay(dateFrom);
            dateTo = DateUtils.startOfDay(DateUtils.addDays(dateTo, 1));

            QueryBuilder<AlphaDeployment, Integer> q = queryBuilder();
            Where<AlphaDeployment, Integer> where = q.where();
            where.and(where.lt("deployTime", dateTo), where.ge("deployTime", dateFrom)).and().eq("area_id", areaId);

            // false sorts descending, so the newest deployment comes first.
            PreparedQuery<AlphaDeployment> preparedQuery = q.orderBy("deployTime", false).prepare();

            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public AlphaDeployment findAlphaDeploymentForProjectAndSerialNoAtExactDeployTime(int projectId,
            int serialNo, Date deployTime)
    {
        try
        {

            // Only id and deployTime are selected. The time match is done in Java on normalized
            // values rather than in SQL, and the matching row is read again in full afterwards.
            String sql =
                "SELECT `alphadeployment`.`id`, `alphadeployment`.`deployTime` "
                    + "FROM `alphadeployment` "
                    + "INNER JOIN `area` ON `alphadeployment`.`area_id` = `area`.`id` "
                    + "INNER JOIN `alpha` ON `alphadeployment`.`alpha_id` = `alpha`.`id` "
                    + "WHERE (`area`.`project_id` = " + projectId + " ) " + "AND (`alpha`.`serialNo`= "
                    + serialNo + ")";

            log.debug("Executing query: {}", sql);

            GenericRawResults<AlphaDeployment> results = queryRaw(sql, getRawRowMapper());

            // the last deployment whose normalized deploy time equals the given time wins
            AlphaDeployment result = null;
            for (AlphaDeployment ld : results.getResults())
            {
                if (DateUtils.normalizeTime(ld.getDeployTime()).equals(DateUtils.normalizeTime(deployTime)))
                {
                    result = ld;
                }
            }

            if (result == null)
            {
                return null;
            }

            // The raw-mapped object holds only the two selected columns, so the full deployment is
            // reloaded by its id.
            return queryForId(result.getId());

        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public int findNumDeployedAlphasForProject(int projectId)
    {
        try
        {

            // Areas of the project; the join keeps only deployments whose area belongs to it.
            QueryBuilder<Area, Integer> project = getHelper().getAreaDao().queryBuilder();
            project.where().eq("project_id", projectId);

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();
            // With setCountOf the query selects a count instead of rows, and countOf reads it. The
            // result counts deployments still out in any area of the project and is narrowed from
            // long to int.
            total.setCountOf(true);
            PreparedQuery<AlphaDeployment> q =
                total.join(project)
                    .where()
                    .isNull("collectTime")
                    .prepare();

            log.debug("Executing query: {}", q.getStatement());
            return (int) countOf(q);

        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AlphaDeployment> findAlphaDeploymentsForProject(int projectId)
    {
        try
        {

            QueryBuilder<Area, Integer> project = getHelper().getAreaDao().queryBuilder();
            project.where().eq("project_id", projectId);

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();
            // Returns every deployment in the project's areas, current or collected, with no
            // ordering set.
            PreparedQuery<AlphaDeployment> q =
                total.join(project)
                    .prepare();

            log.debug("Executing query: {}", q.getStatement());
            return query(q);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AlphaDeployment> findAlphaDeploymentsForArea(int areaId)
    {
        try
        {

            QueryBuilder<AlphaDeployment, Integer> q = queryBuilder();
            q.where().eq("area_id", areaId);

            PreparedQuery<AlphaDeployment> preparedQuery = q.prepare();

            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public AlphaDeployment findCurrentAlphaDeploymentForProjectAndSerialNo(int projectId,
            int serialNo)
    {
        try
        {

            QueryBuilder<Area, Integer> project = getHelper().getAreaDao().queryBuilder();
            project.where().eq("project_id", projectId);

            QueryBuilder<Alpha, Integer> alphaQuery = getHelper().getAlphaDao().queryBuilder();
            alphaQuery.where().eq("serialNo", serialNo);

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();
            // Both joins must match, so a deployment is found only if its area is in the project
            // and its alpha has the serial number. No order is set, so if several are still open,
            // the first row the database returns is used.
            PreparedQuery<AlphaDeployment> q =
                total.join(project).join(alphaQuery).where().isNull("collectTime").prepare();

            log.debug("Executing query: {}", q.getStatement());
            return queryForFirst(q);

        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AlphaDeployment> findCurrentAlphaDeploymentsForProject(int projectId)
    {
        try
        {

            QueryBuilder<Area, Integer> project = getHelper().getAreaDao().queryBuilder();
            project.where().eq("project_id", projectId);

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();
            PreparedQuery<AlphaDeployment> q =
                total.join(project)
                    .where()
                    .isNull("collectTime")
                    .prepare();

            log.debug("Executing query: {}", q.getStatement());
            return query(q);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public long findCurrentAlphaDeploymentsCountForProject(int projectId)
    {
        try
        {

            QueryBuilder<Area, Integer> project = getHelper().getAreaDao().queryBuilder();
            project.where().eq("project_id", projectId);

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();
            
            // Same count as findNumDeployedAlphasForProject, but kept as a long.
            total.setCountOf(true);
            
            PreparedQuery<AlphaDeployment> q =
                total.join(project)
                    .where()
                    .isNull("collectTime")
                    .prepare();

            log.debug("Executing query: {}", q.getStatement());
            return countOf(q);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public long findCurrentAlphaDeploymentsCountForArea(int areaId)
    {
        try
        {

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();
            total.setCountOf(true);
            // Counts the open deployments of one area straight from area_id, so no join is needed.
            PreparedQuery<AlphaDeployment> q =
                total.where().eq("area_id", areaId).and().isNull("collectTime")
                    .prepare();

            log.debug("Executing query: {}", q.getStatement());
            return countOf(q);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AlphaDeployment> findAlphaDeploymentsForSerialNoOverlappingWithDateRange(
            int serialNo, Date dateFrom, Date dateTo)
    {
        try
        {

            // dateFrom is used without a null check, while a null dateTo leaves the range
            // open-ended.
            dateFrom = DateUtils.startOfDay(dateFrom);
            if (dateTo != null)
            {
                dateTo = DateUtils.startOfDay(DateUtils.addDays(dateTo, 1));
            }

            QueryBuilder<Alpha, Integer> alphaQuery = getHelper().getAlphaDao().queryBuilder();
            alphaQuery.where().eq("serialNo", serialNo);

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();
            total.join(alphaQuery);

            Where<AlphaDeployment, Integer> where = total.where();

            // A deployment overlaps the range if it started before the end bound and was either
            // never collected or collected on or after the start day. For the 3rd to the 5th, one
            // deployed the 1st and collected the 2nd is excluded; one deployed the 4th and still
            // out is included. Without dateTo the start-time test is dropped, so any later
            // deployment matches.
            if (dateTo != null)
            {
                where.and(where.lt("deployTime", dateTo),
                    where.or(where.isNull("collectTime"), where.ge("collectTime", dateFrom)));
            }
            else
            {
                where.or(where.isNull("collectTime"), where.ge("collectTime", dateFrom));
            }

            PreparedQuery<AlphaDeployment> preparedQuery = total.prepare();

            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AlphaDeployment> findCurrentAlphaDeploymentsForArea(int areaId)
    {
        try
        {

            // Open deployments of one area, filtered on area_id with no join.
            PreparedQuery<AlphaDeployment> q =
                queryBuilder().where().eq("area_id", areaId).and().isNull("collectTime").prepare();

            log.debug("Executing query: {}", q.getStatement());
            return query(q);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public AlphaDeployment findCurrentAlphaDeploymentForAlpha(int alphaId)
    {
        try
        {

            // Filters on alpha_id directly, so no Alpha join is needed; returns null when the
            // alpha has no open deployment.
            PreparedQuery<AlphaDeployment> q =
                queryBuilder().where().eq("alpha_id", alphaId).and().isNull("collectTime").prepare();

            log.debug("Executing query: {}", q.getStatement());
            return queryForFirst(q);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public AlphaDeployment findCurrentAlphaDeploymentForAreaAndSerialNo(int areaId, int serialNo)
    {
        try
        {
            QueryBuilder<Alpha, Integer> alphaQuery = getHelper().getAlphaDao().queryBuilder();
            alphaQuery.where().eq("serialNo", serialNo);

            // The area filter sits on the deployment itself, while the serial number comes from
            // the joined Alpha query.
            PreparedQuery<AlphaDeployment> q =
                queryBuilder().join(alphaQuery).where().eq("area_id", areaId).and().isNull("collectTime")
                    .prepare();

            log.debug("Executing query: {}", q.getStatement());
            return queryForFirst(q);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public int findNumCollectedAlphasForProjectSince(int projectId, Date dateFrom)
    {

        // Counts deployments in the project's areas that were collected on or after dateFrom's day
        // and are also their alpha's latest deployment, meaning deployTime equals that alpha's max
        // deployTime. An alpha redeployed after collection is therefore not counted. An
        // uncollected row fails the date test because date() of a null collectTime is null.
        String sql =
            "select count(*) from alphadeployment ld join area area on area.id = ld.area_id"
                + " where area.project_id = ? and date(ld.collectTime) >= ? and ld.deployTime = ("
                + " select max(ld2.deployTime) from alphadeployment ld2 where ld2.alpha_id = ld.alpha_id"
                + " )";

        // The day is formatted as yyyy-MM-dd in the default time zone and bound to the second
        // placeholder, where it is compared with date(collectTime).
        String df = new SimpleDateFormat("yyyy-MM-dd").format(dateFrom);
        
        // Unlike the builder methods, these raw queries have no catch of their own, so failures
        // surface as whatever the inherited raw query methods throw.
        return (int) queryRawValue(sql, Integer.toString(projectId), df);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public int findNumCollectedAlphasForAreaSince(int areaId, Date dateFrom)
    {

        // Same latest-deployment rule as the project variant, but restricted by area_id instead of
        // a join.
        String sql =
            "select count(*) from alphadeployment ld where ld.area_id = ? and date(ld.collectTime) >= ?"
                + " and ld.deployTime = ( select max(ld2.deployTime) from alphadeployment ld2"
                + " where ld2.alpha_id = ld.alpha_id )";

        String df = new SimpleDateFormat("yyyy-MM-dd").format(dateFrom);
        return (int) queryRawValue(sql, Integer.toString(areaId), df);
    }
    
    @SuppressLint("SimpleDateFormat")
    @Override
    public List<Integer> findCollectedAlphaDeploymentIdsForProjectSince(int projectId, Date dateFrom)
    {

        // Same filter as findNumCollectedAlphasForProjectSince, but the matching ids are returned
        // instead of a count.
        String sql =
                "select ld.id from alphadeployment ld join area area on area.id = ld.area_id"
                    + " where area.project_id = ? and date(ld.collectTime) >= ? and ld.deployTime = ("
                    + " select max(ld2.deployTime) from alphadeployment ld2 where ld2.alpha_id = ld.alpha_id"
                    + " )";

        String df = new SimpleDateFormat("yyyy-MM-dd").format(dateFrom);
        GenericRawResults<String[]> results = queryRaw(sql, Integer.toString(projectId), df);
        
        List<Integer> ids = new ArrayList<Integer>();
        // Each raw row arrives as a string array with the id in column 0, parsed back to an int.
        for (String[] fields : results) {
            ids.add(Integer.parseInt(fields[0]));
        }

        return ids;
    }
    
    @SuppressLint("SimpleDateFormat")
    @Override
    public List<Integer> findCollectedAlphaDeploymentIdsForAreaSince(int areaId, Date dateFrom)
    {

        // Area variant of the id query, using the same collected-since and latest-deployment
        // rules.
        String sql =
            "select ld.id from alphadeployment ld"
                + " where ld.area_id = ? and date(ld.collectTime) >= ?"
                + " and ld.deployTime = ( select max(ld2.deployTime) from alphadeployment ld2"
                + " where ld2.alpha_id = ld.alpha_id )";

        String df = new SimpleDateFormat("yyyy-MM-dd").format(dateFrom);
        GenericRawResults<String[]> results = queryRaw(sql, Integer.toString(areaId), df);
        
        List<Integer> ids = new ArrayList<Integer>();
        for (String[] fields : results) {
            ids.add(Integer.parseInt(fields[0]));
        }

        return ids;
    }

    public List<AlphaDeployment> findAlphaDeploymentsForMeasurementIds(Collection<Integer> measurementIds)
    {
        try
        {
            QueryBuilder<Measurement, Integer> logMeasQuery = getHelper().getMeasurementDao().queryBuilder();
            logMeasQuery.where().in("id", measurementIds);
            // Measurements reach the alpha deployment through their logger deployment.
            QueryBuilder<LoggerDeployment, Integer> loggerDeplQuery = getHelper().getLoggerDeploymentDao().queryBuilder();
            // The joins run deployment, then logger deployment, then measurement, so the result
            // holds deployments linked to at least one of the given measurements.
            loggerDeplQuery.join(logMeasQuery);

            QueryBuilder<AlphaDeployment, Integer> deplQuery = queryBuilder();
            deplQuery.join(loggerDeplQuery);

            PreparedQuery<AlphaDeployment> q = deplQuery.prepare();

            log.debug("Executing query: {}", q.getStatement());
            return query(q);

        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    public Map<Integer, AlphaDeployment> findAlphaDeploymentsForIds(Collection<Integer> deploymentIds)
    {
        try
        {

            PreparedQuery<AlphaDeployment> q =
                queryBuilder().where().in("id", deploymentIds).prepare();

            // The stopwatch only times the query, for the debug log.
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            List<AlphaDeployment> deployments = query(q);

            int elapsedMillis = stopWatch.lap();
            log.debug("{} ms for {} results from executing query: {}", elapsedMillis,
                deployments.size(), q.getStatement());

            // Ids with no matching row are simply absent from the map.
            Map<Integer, AlphaDeployment> deploymentById = new HashMap<Integer, AlphaDeployment>();
            for (AlphaDeployment deployment : deployments)
            {
                deploymentById.put(deployment.getId(), deployment);
            }

            return deploymentById;

        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AlphaDeployment> findAlphaDeploymentsForProjectAndDate(int projectId, Date date)
    {
        try
        {

            // The day runs from its own midnight up to the next midnight.
            Date dayStart = DateUtils.startOfDay(date);
            Date nextDate = DateUtils.startOfDay(DateUtils.addDays(date, 1));

            QueryBuilder<Area, Integer> project = getHelper().getAreaDao().queryBuilder();
            project.where().eq("project_id", projectId);

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();
            total.join(project);

            // A deployment is active on the day if it started before the next midnight and was
            // either still out or collected at or after the day's start. For a query on the 5th,
            // one deployed the 4th and collected the 5th at noon matches, but one collected on the
            // 4th does not.
            Where<AlphaDeployment, Integer> where = total.where();
            where.and(where.lt("deployTime", nextDate),
                where.or(where.isNull("collectTime"), where.ge("collectTime", dayStart)));

            PreparedQuery<AlphaDeployment> preparedQuery = total.prepare();

            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);

        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AlphaDeployment> findAlphaDeploymentsForAreaAndDate(int areaId, Date date)
    {
        try
        {

            Date dayStart = DateUtils.startOfDay(date);
            Date nextDate = DateUtils.startOfDay(DateUtils.addDays(date, 1));

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();

            // Applies the same day rule as the project variant, with the area test as a third
            // and-ed condition instead of a join.
            Where<AlphaDeployment, Integer> where = total.where();
            where.and(where.eq("area_id", areaId), where.lt("deployTime", nextDate),
                where.or(where.isNull("collectTime"), where.ge("collectTime", dayStart)));

            PreparedQuery<AlphaDeployment> preparedQuery = total.prepare();

            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);

        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AlphaDeployment> findAlphaDeploymentsForProjectInDateRange(int projectId,
            Date dateFrom, Date dateTo)
    {
        try
        {

            // Unlike the area version, the parameters are left unchanged and new locals hold the
            // widened bounds.
            Date fromDate = DateUtils.startOfDay(dateFrom);
            Date toDate = DateUtils.startOfDay(DateUtils.addDays(dateTo, 1));

            QueryBuilder<Area, Integer> project = getHelper().getAreaDao().queryBuilder();
            project.where().eq("project_id", projectId);

            QueryBuilder<AlphaDeployment, Integer> total = queryBuilder();
            total.join(project);

            // Only deployTime is tested, so deployments started inside the range match whatever
            // their collectTime.
            Where<AlphaDeployment, Integer> where = total.where();
            where.and(where.lt("deployTime", toDate), where.ge("deployTime", fromDate));

            PreparedQuery<AlphaDeployment> preparedQuery = total.orderBy("deployTime", false)
                .prepare();

            log.debug("Executing query: {}", preparedQuery.getStatement());
            return query(preparedQuery);

        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public AlphaDeployment findLatestAlphaDeploymentForProjectAndSerialNo(int projectId, int serialNo)
    {
        try
        {

            // Rows are ordered newest deployTime first, so the first result is the latest
            // deployment. Only its id is read, and the full row is reloaded below.
            String sql =
                "SELECT `Alphadeployment`.`id` "
                    + "FROM `Alphadeployment` "
                    + "INNER JOIN `area` ON `Alphadeployment`.`area_id` = `area`.`id` "
                    + "INNER JOIN `Alpha` ON `Alphadeployment`.`Alpha_id` = `Alpha`.`id` "
                    + "WHERE (`area`.`project_id` = " + projectId + " ) " + "AND (`Alpha`.`serialNo`= "
                    + serialNo + ") " + "ORDER BY `Alphadeployment`.`deployTime` DESC";

            log.debug("Executing query: {}", sql);

            GenericRawResults<AlphaDeployment> results = queryRaw(sql, getRawRowMapper());
            AlphaDeployment result = results.getFirstResult();
            
            // Returns null when the project has no deployment for that serial number.
            if (result == null) {
                return null;
            } 
            
            return queryForId(result.getId());
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public AlphaDeployment findLatestAlphaDeploymentForAreaAndSerialNo(int areaId, int serialNo)
    {
        try
        {

            QueryBuilder<Alpha, Integer> alphaQuery = getHelper().getAlphaDao().queryBuilder();
            alphaQuery.where().eq("serialNo", serialNo);

            // Sorting by deployTime descending lets queryForFirst return the latest deployment in
            // the area for the serial number, whether current or collected, or null if there is
            // none.
            PreparedQuery<AlphaDeployment> q =
                queryBuilder()
                    .join(alphaQuery)
                    .orderBy("deployTime", false)
                    .where()
                    .eq("area_id", areaId)
                    .prepare();

            log.debug("Executing query: {}", q.getStatement());
            return queryForFirst(q);
        }
        catch (SQLException e)
        {
            String message = "Error executing query";
            log.error(message, e);
            throw new RuntimeException(e);
        }
    }

}
