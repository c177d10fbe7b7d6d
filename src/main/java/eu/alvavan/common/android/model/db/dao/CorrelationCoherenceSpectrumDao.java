package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.CorrelationCoherenceSpectrum;

/**
 * Looks up at most one coherence spectrum per correlation, or null.
 */
public interface CorrelationCoherenceSpectrumDao extends Dao<CorrelationCoherenceSpectrum,Integer> {
    /**
     * Finds the coherence spectrum for a correlation.
     *
     * @param correlationId Id of the correlation.
     * @return CorrelationCoherenceSpectrum or null if none was found for that correlation.
     */
    public CorrelationCoherenceSpectrum findCorrelationCoherenceSpectrumForCorrelation(int correlationId);
}
