package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.FilterBand;

import java.util.List;

/**
 * Returns all filter bands of one correlation.
 */
public interface FilterBandDao extends Dao<FilterBand,Integer> {
    /**
     * Gets all filter bands for a correlation
     *
     * @param correlationId Id of the correlation for which all filter bands should be selected
     * @return Filter bands for that correlation.
     */
    public List<FilterBand> findFilterBandsForCorrelation(int correlationId);
}
