/*
 * Queries pipe nodes by layer, by project, or by a latitude/longitude rectangle, and the rectangle
 * query returns only node ids. Each SQLException is logged and rethrown wrapped in a
 * RuntimeException.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.dao.PipeNodeDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.geo.GeoBounds;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeNodeDaoImpl extends RuntimeExceptionDaoEx<PipeNode, Integer> implements PipeNodeDao {
	private static final Logger log = LoggerFactory.getLogger(PipeNodeDaoImpl.class);

	public PipeNodeDaoImpl(DatabaseHelper databaseHA, Dao<PipeNode, Integer> centralDao) {
		super(databaseHA, centralDao);
	}

	@Override
	public List<PipeNode> findPipeNodesForLayer(int pipeLayerId) {
		try {
			PreparedQuery<PipeNode> query = queryBuilder().where().eq("pipeLayer_id", pipeLayerId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<PipeNode> findPipeNodesForProject(int projectId) {
		try {
			PreparedQuery<PipeNode> query = queryBuilder().where().eq("project_id", projectId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Integer> findPipeNodeIdsForProjectInGeoRect(int projectId, GeoBounds rect, Integer layerId) {
		try {
			QueryBuilder<PipeNode, Integer> builder = queryBuilder();
			// Only the id column is requested because the method returns nothing but ids.
			builder.selectColumns("id");
			Where<PipeNode, Integer> where = builder.where();
			// If the south-west longitude is not greater than the north-east longitude, the box is
			// ordinary and one longitude range is enough. Otherwise the box wraps across the 180°
			// meridian: with south-west 170 and north-east -170, a node matches if its longitude
			// lies in 170 to 180 or in -180 to -170.
			if (rect.getSouthWest().getLon() <= rect.getNorthEast().getLon()) {
				where.eq("project_id", projectId).and().ge("latitude", rect.getSouthWest().getLat()).and().le("latitude", rect.getNorthEast().getLat()).and().ge("longitude", rect.getSouthWest().getLon()).and().le("longitude", rect.getNorthEast().getLon());
				// A null layerId leaves out the layer filter, so nodes of every layer in the
				// project match.
				if (layerId != null)
					where.and().eq("pipeLayer_id", layerId);
			}
			else {
				// bounding box crosses the antimeridian
				where.and(where.eq("project_id", projectId), where.ge("latitude", rect.getSouthWest().getLat()), where.le("latitude", rect.getNorthEast().getLat()), where.or(where.and(where.le("longitude", 180), where.ge("longitude", rect.getSouthWest().getLon())), where.and(where.ge("longitude", -180), where.le("longitude", rect.getNorthEast().getLon()))));
				// Here too, a null layerId skips the layer condition.
				if (layerId != null)
					where.and(where, where.eq("pipeLayer_id", layerId));
			}
			PreparedQuery<PipeNode> query = builder.prepare();
			log.debug("Executing query: {}", query.getStatement());
			List<PipeNode> nodes = query(query);
			List<Integer> nodeIds = new ArrayList<Integer>();
			// Each node's id is copied out in the order the query returned the nodes.
			for (PipeNode node : nodes)
				nodeIds.add(node.getId());
			return nodeIds;
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
}
