package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.Project;
import eu.alvavan.common.data.project.deployment.logger.LoggerDeployment;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.domain.pipenetwork.PipeNode;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.sound2.ImportableRecord;
import eu.alvavan.common.sound2.PipeInfo;
import eu.alvavan.common.datetime.DateTimeType;

import java.util.List;

/**
 * Works on a pipe network of nodes and pipes within a project.
 */
public interface ChartAccess<DT> {
    int insertNodes(List<PipeNode> nodes);

    PipeNode getNode(LoggerDeployment<?, ?> deployment);

    PipeInfo getInfo(int id, int otherId);

    PipeInfo getInfo(int id, int otherId, int[] ids);

    ImportableRecord importRecord(int id, String name, DT time);

    List<? extends LoggerDeployment<DT, ?>> listDeploymentsOf(PipeNode node);

    void setPipes(int id, int otherId, List<? extends Pipe<DT>> pipes);

    void linkNode(PipeNode node, LoggerDeployment<DT, ?> deployment);

    /**
     * The date-time type is passed in so that the check can deal with pipe times in DT.
     */
    boolean checkPipe(Pipe<DT> pipe, String name, boolean flag, DateTimeType<?, DT, ?> dateTimeType);

    int countPipes(List<Pipe<DT>> pipes);

    PipeNode findNode(GeoCoord coord, Integer number);

    Pipe<DT> findPipe(PipeNode start, PipeNode end, Integer number);

    Pipe<DT> findPipe(Project<?> project, String name, PipeNode start, PipeNode end, Integer number);

    List<? extends ImportableRecord> listImports(int id);

    List<? extends Pipe<DT>> listPipes(int id, int otherId);

    void rename(int id, String name);

    void removeNode(PipeNode node);

    PipeNode createNode(Project<?> project, GeoCoord coord, Integer number);

    Pipe<DT> createPipe(int id, String name, PipeNode start, PipeNode end, Integer number);

    /**
     * Use this rather than findNode followed by createNode, so a node is not created twice at the
     * same place.
     */
    PipeNode findOrCreateNode(Project<?> project, GeoCoord coord, Integer number);

    List<? extends PipeNode> listNodes(int id);

    List<? extends Pipe<DT>> listPipesOf(int id);

    void clearNodes(int id);

    List<? extends Pipe<DT>> listPipesDesc(int id);

    void clearPipes(int id);
}
