/*
 * Reads, counts and deletes pipe segments through ORMLite, filtering by layer, project, UUID,
 * logger connection or node ids. When the filter column lives in the PipeNode or
 * LoggerConnectionEntry table, that table's query is joined in. Each SQLException is logged and
 * rethrown wrapped in a RuntimeException, and the two delete methods return the number of removed
 * rows.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import eu.alvavan.common.android.model.db.LoggerConnectionEntry;
import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.db.dao.PipeSegmentDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.geo.GeoBounds;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeSegmentDaoImpl extends RuntimeExceptionDaoEx<PipeSegment, Integer> implements PipeSegmentDao {
	private static final Logger log = LoggerFactory.getLogger(PipeSegmentDaoImpl.class);

	public PipeSegmentDaoImpl(DatabaseHelper databaseHA, Dao<PipeSegment, Integer> centralDao) {
		super(databaseHA, centralDao);
	}

	@Override
	public List<PipeSegment> findPipeSegmentsForLayer(int pipeLayerId) {
		try {
			PreparedQuery<PipeSegment> query = queryBuilder().where().eq("pipeLayer_id", pipeLayerId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public PipeSegment findOnePipeSegmentsForLayer(int pipeLayerId) {
		try {
			PreparedQuery<PipeSegment> query = queryBuilder().where().eq("pipeLayer_id", pipeLayerId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			// queryForFirst returns null when the layer has no segments. Because no ordering is
			// set, any matching segment may be returned.
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<PipeSegment> findPipeSegmentsForProject(int projectId, Long offset, Long limit) {
		try {
			// Offset skips rows and limit caps them for paging. ORMLite treats a null limit or
			// offset as no limit or no offset.
			PreparedQuery<PipeSegment> query = queryBuilder().limit(limit).offset(offset).where().eq("project_id", projectId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	public long countPipeSegmentsForProject(int projectId) {
		try {
			// setCountOf turns the select into a COUNT query that countOf runs, so no segments are
			// loaded. It counts the same project rows that the paged lookup walks through.
			PreparedQuery<PipeSegment> query = queryBuilder().setCountOf(true).where().eq("project_id", projectId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return countOf(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	public List<PipeSegment> loadPipeSegmentsForProjectAndRect(int projectId, GeoBounds bounds) {
		try {
			QueryBuilder<PipeNode, Integer> pipeNodeQuery = this.getHelper().getPipeNodeDao().queryBuilder();
			// The node bounds are half-open: south and west are inclusive, north and east
			// exclusive. A node lying exactly on the north or east edge is left out.
			pipeNodeQuery.where().ge("latitude", bounds.getSouth()).and().ge("longitude", bounds.getWest()).and().lt("latitude", bounds.getNorth()).and().lt("longitude", bounds.getEast());
			// The node query is joined into the segment query, so only segments of the project
			// that are linked to a node inside the rectangle are returned.
			PreparedQuery<PipeSegment> query = queryBuilder().join(pipeNodeQuery).where().eq("project_id", projectId).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		}
		catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<PipeSegment> findPipeSegmentsForLoggerConnection(int connectionId) {
		try {

			QueryBuilder<LoggerConnectionEntry, Integer> loggerConnectionEntryQuery = this.getHelper().getLoggerConnectionEntryDao().queryBuilder();
			// Only entries of this logger connection are joined, and the segmentNo ordering set on
			// them orders the resulting segments.
			loggerConnectionEntryQuery.where().eq("loggerConnection_id", connectionId);
			loggerConnectionEntryQuery.orderBy("segmentNo", true);
			PreparedQuery<PipeSegment> query = queryBuilder().join(loggerConnectionEntryQuery).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		}
		catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<PipeSegment> findPipeSegmentsForNodes(List<Integer> nodeIds, Integer layerId) {
		try {
			QueryBuilder<PipeSegment, Integer> builder = queryBuilder();
			builder.distinct();
			// A segment matches when either endpoint, node1 or node2, is among the given ids, and
			// distinct returns each matching segment once.
			Where<PipeSegment, Integer> where = builder.where();
			where.or(where.in("node1_id", nodeIds), where.in("node2_id", nodeIds));
			// A null layerId keeps segments of every layer. Otherwise the node condition is
			// combined with the layer condition.
			if (layerId != null)
				where.and(where, where.eq("pipeLayer_id", layerId));
			PreparedQuery<PipeSegment> query = builder.prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		}
		catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public PipeSegment findPipeSegmentForUuid(int projectId, String segmentId) {
		// fromString runs before the try block, so a malformed segment id throws
		// IllegalArgumentException straight to the caller without being logged.
		UUID uuid = UUID.fromString(segmentId);
		try {
			// The UUID is stored in two long columns. The string is therefore split into its least
			// and most significant 64 bits, and both must match within the project.
			PreparedQuery<PipeSegment> query = queryBuilder().where().eq("project_id", projectId).and().eq("uuidLsb", uuid.getLeastSignificantBits()).and().eq("uuidMsb", uuid.getMostSignificantBits()).prepare();
			log.debug("Executing query: {}", query.getStatement());
			return queryForFirst(query);
		}
		catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public int deleteUnmodifiedPipesForProjectAndInputSource(int projectId, String inputSource) {
		try {
			DeleteBuilder<PipeSegment, Integer> deleteBuilder = deleteBuilder();
			// Only segments whose modified column is null are removed, so segments of this project
			// and import source that carry a modified value are kept.
			deleteBuilder.where().eq("project_id", projectId).and().eq("importSource", inputSource).and().isNull("modified");
			return deleteBuilder.delete();
		}
		catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public int deleteUnmodifiedPipesForProjectAndPipeLayer(int projectId, int pipeLayerId) {
		try {
			DeleteBuilder<PipeSegment, Integer> deleteBuilder = deleteBuilder();
			// Same rule as the import-source delete, but keyed on the layer: rows with a non-null
			// modified value are kept.
			deleteBuilder.where().eq("project_id", projectId).and().eq("pipeLayer_id", pipeLayerId).and().isNull("modified");
			return deleteBuilder.delete();
		}
		catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<PipeSegment> findManuallyDrawnPipeSegmentsForProject(int projectId) {
		try {
			// Only segments with no layer reference are selected here.
			PreparedQuery<PipeSegment> query = queryBuilder().where().eq("project_id", projectId).and().isNull("pipeLayer_id").prepare();
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
}
