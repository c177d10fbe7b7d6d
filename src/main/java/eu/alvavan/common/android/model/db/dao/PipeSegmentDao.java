/*
 * ORMLite data access for PipeSegment rows with Integer keys, adding bulk deletes scoped by
 * project, finders by layer, connection, node ids and project, and one lookup by uuid.
 */
package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.pipenetwork.Pipe;

import java.sql.SQLException;
import java.util.List;

/**
 * A repository interface to store and find PipeSegment objects.
 * 
 */
public interface PipeSegmentDao extends Dao<PipeSegment, Integer> {

    /**
     * Returns an int rather than void, and takes the input source as a String name, while the
     * companion delete takes a layer id.
     */
    public int deleteUnmodifiedPipesForProjectAndInputSource(int projectId, String inputSourceName)
            throws SQLException;

    public int deleteUnmodifiedPipesForProjectAndPipeLayer(int projectId, int pipeLayerId) throws SQLException;

    public List<PipeSegment> findManuallyDrawnPipeSegmentsForProject(int projectId) throws SQLException;

    public PipeSegment findOnePipeSegmentsForLayer(int pipeLayerId) throws SQLException;

    /**
     * Returns Pipe from the pipenetwork package rather than PipeSegment, so callers work with that
     * type.
     */
    Pipe findPipeSegmentForUuid(int projectId, String uuid) throws SQLException;

    public List<PipeSegment> findPipeSegmentsForLayer(int pipeLayerId) throws SQLException;

    /**
     * Returns the pipe segments of the given logger connection, in segment number order.
     */
    public List<PipeSegment> findPipeSegmentsForLoggerConnection(int connectionId) throws SQLException;

    /**
     * projectId is a boxed Integer and may be passed as null, unlike the int project ids
     * elsewhere.
     */
    public List<PipeSegment> findPipeSegmentsForNodes(List<Integer> pipeNodeIds, Integer projectId) throws SQLException;

    /**
     * Both corner coordinates are boxed Longs, so either may be passed as null.
     */
    public List<PipeSegment> findPipeSegmentsForProject(int projectId, Long topLeftLatitude, Long topLeftLongitude)
            throws SQLException;

}
