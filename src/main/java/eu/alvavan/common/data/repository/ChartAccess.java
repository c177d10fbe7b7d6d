/*
 * Declares storage for a project's pipe network: nodes at geographic coordinates, pipe segments
 * that join two nodes, imported pipe layers, and logger connections that link two logger
 * deployments through segments. Segments and deployments carry the date-time type DT, and new
 * nodes and segments can take a pipe layer id.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.sound2.ImportableRecord;
import eu.alvavan.common.sound2.PipeInfo;
import eu.alvavan.common.datetime.DateTimeType;

import java.util.List;

public interface ChartAccess<DT> {
    int saveNodes(List<PipeNode2> nodes);

    PipeNode2 getDeploymentNode(LoggerDeployment2<?, ?> deployment);

    /**
     * Connections are addressed by the pair of deployment ids here and in createLoggerConnection,
     * saveConnection and getSegmentsBetween. getSegmentsForConnection, deleteLoggerConnection and
     * deleteConnection address them by their own id instead.
     */
    PipeInfo getLoggerConnection(int deployment1Id, int deployment2Id);

    PipeInfo createLoggerConnection(int deployment1Id, int deployment2Id, int[] segmentIds);

    ImportableRecord importPipeLayer(int projectId, String sourceFile, DT imported);

    /**
     * Reads the node-to-deployment link from the node side as a list; getDeploymentNode and
     * setDeploymentNode work from the deployment side.
     */
    List<? extends LoggerDeployment2<DT, ?>> getLoggerDeployments(PipeNode2 node);

    void saveConnection(int deployment1Id, int deployment2Id, List<? extends Pipe<DT>> pipes);

    void setDeploymentNode(PipeNode2 node, LoggerDeployment2<DT, ?> deployment);

    /**
     * The date-time type is passed in so that the modified time can be set in DT.
     */
    boolean savePipe(Pipe<DT> pipe, String modifiedBy, boolean setModifiedDetails, DateTimeType<?, DT, ?> dateTimeType);

    int saveSegments(List<Pipe<DT>> pipes);

    PipeNode2 createNode(GeoCoord coord, Integer pipeLayerId);

    /**
     * There are three createSegment overloads: one takes only the two nodes and a layer, and the
     * other two also take a uuid plus either a Project2 or a project id.
     */
    Pipe<DT> createSegment(PipeNode2 start, PipeNode2 end, Integer pipeLayerId);

    Pipe<DT> createSegment(Project2<?> project, String uuid, PipeNode2 start, PipeNode2 end, Integer pipeLayerId);

    List<? extends ImportableRecord> getPipeLayers(int projectId);

    List<? extends Pipe<DT>> getSegmentsBetween(int deployment1Id, int deployment2Id);

    void deleteImportedPipes(int projectId, String inputSource);

    void updateNode(PipeNode2 node);

    PipeNode2 newNode(Project2<?> project, GeoCoord coord, Integer pipeLayerId);

    Pipe<DT> createSegment(int projectId, String uuid, PipeNode2 start, PipeNode2 end, Integer pipeLayerId);

    PipeNode2 createNode(Project2<?> project, GeoCoord coord, Integer pipeLayerId);

    List<? extends PipeNode2> getPipeNodes(int projectId);

    List<? extends Pipe<DT>> getSegmentsForConnection(int connectionId);

    void deleteLoggerConnection(int id);

    List<? extends Pipe<DT>> getPipeSegments(int projectId);

    /**
     * Deletes the connection's pipe segments, then the connection.
     */
    void deleteConnection(int id);
}
