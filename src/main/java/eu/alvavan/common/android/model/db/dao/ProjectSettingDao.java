package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.ProjectSetting;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * A repository interface for ProjectSetting objects.
 * 
 */
public interface ProjectSettingDao extends Dao<ProjectSetting, Integer> {

    /**
     * Removes every setting of the project.
     */
    public void deleteSettings(int projectId) throws SQLException;

    /**
     * Removes only the listed keys, and an empty collection leaves the outcome to the
     * implementation.
     */
    public void deleteSettings(int projectId, Collection<String> keys) throws SQLException;

    /**
     * Returns the project's setting for the given property, or null if it is not set.
     */
    public ProjectSetting findSetting(int projectId, String property) throws SQLException;

    public List<ProjectSetting> findSettings(int projectId) throws SQLException;

    public List<ProjectSetting> findSettings(int projectId, Collection<String> keys) throws SQLException;

    /**
     * Returns every setting of the project in the given category.
     */
    public List<ProjectSetting> findSettingsFor(int projectId, String category) throws SQLException;

}
