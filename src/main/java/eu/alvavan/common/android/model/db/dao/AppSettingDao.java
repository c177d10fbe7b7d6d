package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.AppSetting;

import java.util.Collection;
import java.util.List;

/**
 * DAO for AppSettingModel objects.
 */
public interface AppSettingDao extends Dao<AppSetting,Integer> {
    /**
     * Gets settings for a given owner.
     *
     * @param owner Name of the owner class that has stored the setting
     * @return List of all settings stored by the specified owner.
     */
    public List<AppSetting> findSettingsFor(String owner);

    /**
     * Delete the settings belonging to the given names
     *
     * @param names Collection of names to be deleted
     */
    public void deleteSettings(Collection<String> names);

    /**
     * Deletes all settings
     */
    public void deleteSettings();

    /**
     * Gets all settings
     *
     * @return List of all app setting models.
     */
    public List<AppSetting> findSettings();

    /**
     * Gets setting belonging to the given names
     *
     * @param names Names of the settings that were to be returned
     * @return App settings that were of any of the specified names, possibly empty, ordered by name
     */
    public List<AppSetting> findSettings(Collection<String> names);

    /**
     * Gets a particular setting by its name
     *
     * @param name Name of the setting
     * @return AppSetting for that name, or null if none was found.
     */
    public AppSetting findSetting(String name);
}
