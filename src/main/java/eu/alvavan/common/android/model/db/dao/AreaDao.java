package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Area;

import java.util.List;

/**
 * Area lookups are always scoped to a project id, so an area from another project is never
 * matched.
 */
public interface AreaDao extends Dao<Area,Integer> {
    /**
     * Gets a list of all areas belonging to a project
     *
     * @param projectId Id of the project the area belongs to
     * @return List of areas belonging to that project
     */
    public List<Area> findAreasForProject(int projectId);

    /**
     * Gets an area from the db, belonging to the given project.
     *
     * @param projectId Id of the project that the area should belong to.
     * @param areaId Id of the area.
     * @return Area matching.
     */
    public Area findAreaForProjectAndID(int projectId, int areaId);

    /**
     * Gets an area from the db, belonging to the given project.
     *
     * @param projectId Id of the project that the area should belong to.
     * @param areaName Name of the area.
     *
     * @return Area matching.
     */
    public Area findAreaForProjectAndName(int projectId, String areaName);
}
