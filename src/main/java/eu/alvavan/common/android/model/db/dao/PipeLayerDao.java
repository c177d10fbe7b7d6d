/*
 * ORMLite data access for PipeLayer rows with Integer keys, adding a single-result lookup by
 * project and layer name and a per-project list.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.PipeLayer;

import java.sql.SQLException;
import java.util.List;

public interface PipeLayerDao extends Dao<PipeLayer, Integer> {

    public PipeLayer findPipeLayerForProjectAndName(int projectId, String pipeLayerName) throws SQLException;

    public List<PipeLayer> findPipeLayersForProject(int projectId) throws SQLException;

}
