/*
 * Finds the histogram belonging to the measurement of one logger deployment on one date. A
 * Measurement builder filtered on deployment id and exact measDate is joined into the histogram
 * query, and the first match is returned.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementHistogram;
import eu.alvavan.common.android.model.db.dao.MeasurementHistogramDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measurement Histogram Dao Implementation.
 *
 */
public class MeasurementHistogramDaoImpl extends RuntimeExceptionDaoEx<MeasurementHistogram, Integer>
    implements MeasurementHistogramDao
{
  private static final Logger log = LoggerFactory.getLogger(MeasurementHistogramDaoImpl.class);

  public MeasurementHistogramDaoImpl(DatabaseHelper databaseHelper,
      Dao<MeasurementHistogram, Integer> innerDao)
  {
    super(databaseHelper, innerDao);
  }

  /*
   * (non-Javadoc)
   * @see eu.alvavan.common.android.model.db.dao.MeasurementHistogramDao#findMeasurementHistogramForLoggerDeploymentAndDate(int, java.util.Date)
   */
  @Override
  public MeasurementHistogram findMeasurementHistogramForLoggerDeploymentAndDate(int deploymentId,
      Date date)
  {
    try {
      QueryBuilder<Measurement, Integer> measurementQb = getHelper().getMeasurementDao()
          .queryBuilder();
      // The two conditions mirror the measurement lookup by deployment and date, so the histogram
      // is located through its measurement row.
      measurementQb.where().eq("loggerDeployment_id", deploymentId).and()
          .eq("measDate", date);

      // The join limits histograms to those whose measurement passed the filter above; no
      // condition is set on the histogram table itself.
      PreparedQuery<MeasurementHistogram> query = queryBuilder().join(measurementQb).prepare();
      log.debug("Executing query: {}", query.getStatement());
      // Returns null when no histogram matches, and only the first if several do.
      return queryForFirst(query);

    } catch (SQLException e) {
      log.error("Error executing query", e);
      throw new RuntimeException(e);
    }
  }

}
