package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.AlphaSetting;

import java.util.Collection;
import java.util.List;

/**
 * DAO for AlphaSettings.
 */
public interface AlphaSettingDao extends Dao<AlphaSetting,Integer> {
    /**
     * Gets the Setting of the given Alpha.
     *
     * @param alphaId Id of the alpha
     * @param name Name of the setting to get
     * @return AlphaSetting or null if the setting wasn't found
     */
    public AlphaSetting findSetting(int alphaId, String name);

    /**
     * Gets the settings for the given alpha.
     *
     * @param alphaId Id of the alpha for which to get the settings
     * @return List of alpha settings for that alpha.
     */
    public List<AlphaSetting> findSettings(int alphaId);

    /**
     * Deletes settings for a alpha.
     *
     * @param alphaId Id of the alpha
     * @param names Collection of setting names.
     */
    public void deleteSettings(int alphaId, Collection<String> names);
}
