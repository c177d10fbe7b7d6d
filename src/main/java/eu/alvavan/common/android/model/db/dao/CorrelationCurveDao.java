package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.CorrelationCurve;

/**
 * Looks up one curve per correlation, or null.
 */
public interface CorrelationCurveDao extends Dao<CorrelationCurve,Integer> {
    /**
     * Finds the correlation curve for a correlation.
     *
     * @param correlationId Id of the correlation.
     * @return CorrelationCurve or null if none was found for that correlation.
     */
    public CorrelationCurve findCorrelationCurveForCorrelation(int correlationId);
}
