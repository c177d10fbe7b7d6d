/*
 * ORMLite data access for PipeNode rows with Integer keys, adding per-layer and per-project lists
 * and an id-only query bounded by a GeoBounds rectangle.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.geo.GeoBounds;

import java.sql.SQLException;
import java.util.List;

/**
 * A repository interface for PipeNode objects.
 * 
 */
public interface PipeNodeDao extends Dao<PipeNode, Integer> {

	/**
	 * layerId is a boxed Integer, so callers may pass null, unlike the int keys of the other
	 * finders here.
	 */
	List<Integer> findPipeNodeIdsForProjectInGeoRect(int projectId, GeoBounds bounds,
			Integer layerId) throws SQLException;

	public List<PipeNode> findPipeNodesForLayer(int pipeLayerId) throws SQLException;

	public List<PipeNode> findPipeNodesForProject(int projectId) throws SQLException;

}
