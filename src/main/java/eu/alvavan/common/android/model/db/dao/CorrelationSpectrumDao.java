package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.CorrelationSpectrum;

/**
 * Looks up one spectrum per correlation, or null.
 */
public interface CorrelationSpectrumDao extends Dao<CorrelationSpectrum,Integer> {
    /**
     * Finds the spectrum for a correlation.
     *
     * @param correlationId Id of the correlation.
     * @return CorrelationSpectrum or null if none was found for that correlation.
     */
    public CorrelationSpectrum findCorrelationSpectrumForCorrelation(int correlationId);
}
