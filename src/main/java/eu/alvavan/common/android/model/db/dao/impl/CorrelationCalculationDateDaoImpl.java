/*
 * Tracks the days on which a project has correlation calculation dates recorded. It finds the
 * earliest and latest measDate, checks whether a given date is present, and deletes dates in a
 * range. Min and max come from raw SQL aggregates returned as text and parsed with a pattern
 * chosen by the forMasterProject flag, so the flag must fit the text form of that project's dates.
 * The other operations use ORMLite builders, and each SQLException is logged and rethrown
 * unchecked.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import android.annotation.SuppressLint;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;

import eu.alvavan.common.android.model.db.CorrelationCalculationDate;
import eu.alvavan.common.android.model.db.dao.CorrelationCalculationDateDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lint suppression covers the SimpleDateFormat instances below, which are built with the
 * default locale.
 */
@SuppressLint("SimpleDateFormat")
public class CorrelationCalculationDateDaoImpl extends RuntimeExceptionDaoEx<CorrelationCalculationDate, Integer> implements
    CorrelationCalculationDateDao {

    private static final Logger log = LoggerFactory.getLogger(CorrelationCalculationDateDaoImpl.class);

    public CorrelationCalculationDateDaoImpl(DatabaseHelper helper,
                                             Dao<CorrelationCalculationDate, Integer> dao) {
        super(helper, dao);
    }

    @Override
    public Date findMaxCorrelationCalculationDateForProject(int projectId, boolean forMasterProject) {
        try {

            // The project id is bound to the ? placeholder as a string argument. An aggregate
            // without grouping returns one row, so getFirstResult yields a row whose value is null
            // when the project has no dates.
            GenericRawResults<String[]> results = queryRaw(
                "select max(measDate) from correlationcalculationdate c where c.project_id = ?",
                Integer.toString(projectId));
            String maxDate = results.getFirstResult()[0];
            if (maxDate == null) {
                return null;
            }
            SimpleDateFormat sdf;
            // The flag picks a timestamp pattern with six fractional digits or a plain day
            // pattern. DateFormat.parse reads from the start of the text and ignores anything
            // trailing, so a timestamp parsed with the day pattern gives midnight of that day,
            // while a plain day parsed with the timestamp pattern fails with a ParseException.
            if (forMasterProject) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            } else {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            }

            return sdf.parse(maxDate);
        } catch (SQLException sqle) {
            log.error("Error executing query", sqle);
            throw new RuntimeException(sqle);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Date findMinCorrelationCalculationDateForProject(int projectId, boolean forMasterProject) {
        try {

            GenericRawResults<String[]> results = queryRaw(
                "select min(measDate) from correlationcalculationdate c where c.project_id = ?",
                Integer.toString(projectId));
            String minDate = results.getFirstResult()[0];
            if (minDate == null) {
                return null;
            }
            SimpleDateFormat sdf;
            // Mirrors the max lookup on the earliest measDate, with the same null result and
            // pattern choice.
            if (forMasterProject) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            } else {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            }

            return sdf.parse(minDate);
        } catch (SQLException sqle) {
            log.error("Error executing query", sqle);
            throw new RuntimeException(sqle);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Boolean containsCalculationDateForProject(int projectId, Date date) {
        try {
            PreparedQuery<CorrelationCalculationDate> query = queryBuilder()
                    .where()
                    .eq("project_id", projectId).and().eq("measDate", date)
                    .prepare();
            log.debug("Executing query: {}", query.getStatement());
            List<CorrelationCalculationDate> calcDates = query(query);
            if (calcDates != null && !calcDates.isEmpty()) {
                return true;
            }
            return false;
        } catch (SQLException sqle) {
            log.error("Error executing query", sqle);
            throw new RuntimeException(sqle);
        }
    }

    @Override
    public void deleteCorrelationCalculationDatesForProject(int projectId, Date start, Date end) {
        try {
            DeleteBuilder<CorrelationCalculationDate, Integer> deleteBuilder = deleteBuilder();
            // Both ends are inclusive, so passing the same date as start and end deletes just that
            // date's rows for the project.
            deleteBuilder.where()
                         .eq("project_id", projectId)
                         .and()
                         .ge("measDate", start).and().le("measDate", end);
            PreparedDelete<CorrelationCalculationDate> delete = deleteBuilder.prepare();
            log.debug("Executing query: {}", delete.getStatement());
            delete(delete);
        } catch (SQLException sqle) {
            log.error("Error executing query", sqle);
            throw new RuntimeException(sqle);
        }
    }
}
