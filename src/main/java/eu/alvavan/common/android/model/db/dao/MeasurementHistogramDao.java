/*
 * ORMLite data access for MeasurementHistogram rows with Integer keys, extended by one
 * single-result finder keyed on a logger deployment id and a date.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.MeasurementHistogram;

import java.sql.SQLException;
import java.util.Date;

public interface MeasurementHistogramDao extends Dao<MeasurementHistogram, Integer> {

    public MeasurementHistogram findMeasurementHistogramForLoggerDeploymentAndDate(
            int loggerDeploymentId, Date date) throws SQLException;

}
