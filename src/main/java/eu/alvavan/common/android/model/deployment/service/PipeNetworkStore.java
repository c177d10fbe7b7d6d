/*
 * Stores a pipe network of nodes, segments and layers, plus the logger connections that run along
 * it, in the database reached through SelectionModel's database manager, and serves it through
 * ChartAccess for Date values. The interface methods delegate to public helpers: the "build"
 * helpers assemble entities without writing them, while the "create" helpers also persist them.
 * The save methods upsert by checking first whether a row exists. Saving a connection replaces any
 * existing connection between two loggers. It deletes the old segments and record, recreates the
 * segments along a chain of nodes, attaches the end nodes to the deployments, and records a new
 * connection through the pipe network repository.
 */
package eu.alvavan.common.android.model.deployment.service;

import eu.alvavan.common.android.model.db.LoggerConnection;
import eu.alvavan.common.android.model.db.LoggerConnectionEntry;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.PipeLayer;
import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.sound2.ImportableRecord;
import eu.alvavan.common.sound2.PipeInfo;
import eu.alvavan.common.datetime.DateTimeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeNetworkStore implements ChartAccess<Date> {

    /** The logger. */
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Builds the node for the project currently selected in SelectionModel but does not write it.
     * Callers must persist it themselves, for example through saveNodes.
     */
    @Override
    public PipeNode2 createNode(GeoCoord coord, Integer pipeLayerId) {
        return createPipeNodeForCurrentProject(coord, pipeLayerId);
    }

    /**
     * Returns an unsaved segment for the current project, with a random uuid because no uuid is
     * passed down.
     */
    @Override
    public Pipe createSegment(PipeNode2 node1, PipeNode2 node2, Integer pipeLayerId) {
        return createPipeSegmentForCurrentProject(node1, node2, pipeLayerId);
    }

    /**
     * Returns an unsaved segment for the given project. A null uuid gets a random one.
     */
    @Override
    public Pipe createSegment(Project2 project, String uuid, PipeNode2 node1, PipeNode2 node2,
            Integer pipeLayerId) {
        return buildPipeSegment(project, uuid, node1, node2, pipeLayerId);
    }

    /**
     * Unlike the createNode overloads, this path writes the node at once, because it goes through
     * createPipeNode(Project2, ...).
     */
    @Override
    public PipeNode2 newNode(Project2 project, GeoCoord coord, Integer pipeLayerId) {
        return createPipeNode(project, coord, pipeLayerId);
    }

    /**
     * Loads the project by id and builds an unsaved segment. A project id with no row leaves the
     * segment with whatever queryForId returned.
     */
    @Override
    public Pipe createSegment(int projectId, String uuid, PipeNode2 node1, PipeNode2 node2,
            Integer pipeLayerId) {
        return createPipeSegmentForProject(projectId, uuid, node1, node2, pipeLayerId);
    }

    /**
     * Returns an unsaved node. Persist it through saveNodes or updateNode's counterpart.
     */
    @Override
    public PipeNode2 createNode(Project2 project, GeoCoord coord, Integer pipeLayerId) {
        return buildPipeNode(project, coord, pipeLayerId);
    }

    /**
     * Unlike buildPipeSegment, this writes the segment immediately, so the returned object has its
     * database id. saveConnectionSegments relies on that id to build the connection entries.
     */
    public PipeSegment createPipeSegment(int projectId, String uuid, PipeNode2 node1,
            PipeNode2 node2, Integer pipeLayerId) {
        Project project = SelectionModel.getDatabaseManager().getDb().getProjectDao()
                .queryForId(projectId);
        PipeSegment segment = new PipeSegment();
        // A null uuid is replaced by a random one unless the segment already reports a uuid as
        // set. A non-null uuid is always kept as given.
        segment.setUuid((uuid == null && !segment.isUuidSet()) ? UUID.randomUUID().toString()
                : uuid);
        segment.setProject(project);
        // Both nodes must be database PipeNode instances. Any other PipeNode2 implementation makes
        // the cast throw ClassCastException.
        segment.setNode1((PipeNode) node1);
        segment.setNode2((PipeNode) node2);
        // A null layer id leaves the segment without a layer. Otherwise the layer row is loaded by
        // id.
        if (pipeLayerId != null)
            segment.setPipeLayer(SelectionModel.getDatabaseManager().getDb().getPipeLayerDao()
                    .queryForId(pipeLayerId));
        SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao().create(segment);
        return segment;
    }

    /**
     * Upserts keyed on project id and uuid, not on the row id. It returns true when a new row was
     * created and false when an existing one was updated.
     */
    @Override
    public boolean savePipe(Pipe<Date> pipe, String modifiedBy, boolean setModifiedDetails,
            DateTimeType<?, Date, ?> dateTimeType) {
        // The modification stamp is set before the existence check, so both the insert and the
        // update store it.
        if (setModifiedDetails) {
            pipe.setModified(dateTimeType.now());
            pipe.setModifiedBy(modifiedBy);
        }
        PipeSegment segment = (PipeSegment) pipe;
        if (getPipeSegmentByUuid(segment.getProject().getId(), pipe.getUuid()) == null) {
            SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao().create(segment);
            return true;
        } else {
            SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao().update(segment);
            return false;
        }
    }

    public PipeSegment getPipeSegmentByUuid(int projectId, String uuid) {
        return SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao()
                .findPipeSegmentForUuid(projectId, uuid);
    }

    /**
     * Removes imported pipes in two passes: first those the DAO matches by input source name, then
     * those the DAO matches by the layer named after that source. After the second pass the layer
     * row itself is deleted.
     */
    @Override
    public void deleteImportedPipes(int projectId, String inputSource) {
        int nhits = SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao()
                .deleteUnmodifiedPipesForProjectAndInputSource(projectId, inputSource);
        log.info("deleted " + nhits + " pipes from input source " + inputSource);
        ImportableRecord inputLayer = getPipeLayerByName(projectId, inputSource);
        // When no layer has that name, only the first pass runs and no layer is deleted.
        if (inputLayer != null) {
            nhits = SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao()
                    .deleteUnmodifiedPipesForProjectAndPipeLayer(projectId, inputLayer.getId());
            log.info("deleted " + nhits + " pipes from input source " + inputSource
                    + " using layer");
            SelectionModel.getDatabaseManager().getDb().getPipeLayerDao()
                    .delete((PipeLayer) inputLayer);
        }
    }

    /**
     * Returns a node freshly loaded by the id of the node linked to the deployment, not the linked
     * object itself. It returns null when no node is linked.
     */
    @Override
    public PipeNode2 getDeploymentNode(LoggerDeployment2 deployment) {
        PipeNode2 pipeNode = deployment.getPipeNode();
        if (pipeNode != null)
            return SelectionModel.getDatabaseManager().getDb().getPipeNodeDao()
                    .queryForId(pipeNode.getId());
        return null;
    }

    /**
     * Upserts by row id: a node whose id is found is updated, and any other node is created. Only
     * creates are counted, so for three nodes of which one already exists the result is 2.
     */
    @Override
    public int saveNodes(List<PipeNode2> pipeNodes) {
        int inserted = 0;
        for (PipeNode2 node : pipeNodes) {
            if (getPipeNode(node.getId()) != null) {
                SelectionModel.getDatabaseManager().getDb().getPipeNodeDao()
                        .update((PipeNode) node);
            } else {
                SelectionModel.getDatabaseManager().getDb().getPipeNodeDao()
                        .create((PipeNode) node);
                inserted++;
            }
        }
        return inserted;
    }

    /**
     * Same upsert pattern, but keyed on each segment's project id and uuid. Every element must be
     * a PipeSegment or the cast throws.
     */
    @Override
    public int saveSegments(List<Pipe<Date>> pipeSegments) {
        int inserted = 0;
        for (Pipe<Date> importableSegment : pipeSegments) {
            PipeSegment pipeSegment = (PipeSegment) importableSegment;
            if (getPipeSegmentByUuid(pipeSegment.getProject().getId(), importableSegment.getUuid()) != null) {
                SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao().update(pipeSegment);
            } else {
                SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao().create(pipeSegment);
                inserted++;
            }
        }
        return inserted;
    }

    @Override
    public List<LoggerDeployment> getLoggerDeployments(PipeNode2 node) {
        return getLoggerDeploymentsForPipeNode(node.getId());
    }

    /**
     * A null result from the DAO becomes an empty list, so callers can iterate without a null
     * check.
     */
    public List<LoggerDeployment> getLoggerDeploymentsForPipeNode(int nodeId) {
        List<LoggerDeployment> deployments = SelectionModel.getDatabaseManager().getDb()
                .getLoggerDeploymentDao().findLoggerDeploymentsForPipeNode(nodeId);
        return (deployments != null ? deployments : Collections.<LoggerDeployment> emptyList());
    }

    /**
     * Always inserts a new layer named after the source file, without checking for an existing
     * one. importPipeLayer does that check before calling this.
     */
    public PipeLayer createPipeLayer(int projectId, String sourceFile) {
        Project project = SelectionModel.getDatabaseManager().getDb().getProjectDao()
                .queryForId(projectId);
        PipeLayer pipeLayer = new PipeLayer(sourceFile);
        pipeLayer.setProject(project);
        SelectionModel.getDatabaseManager().getDb().getPipeLayerDao().create(pipeLayer);
        return pipeLayer;
    }

    @Override
    public List<PipeLayer> getPipeLayers(int projectId) {
        return SelectionModel.getDatabaseManager().getDb().getPipeLayerDao()
                .findPipeLayersForProject(projectId);
    }

    public ImportableRecord getPipeLayerByName(int projectId, String sourceFile) {
        return SelectionModel.getDatabaseManager().getDb().getPipeLayerDao()
                .findPipeLayerForProjectAndName(projectId, sourceFile);
    }

    /**
     * Finds the layer by name or creates it, then stamps the import time. The update runs for a
     * just-created layer too, so the stamp is stored either way.
     */
    @Override
    public ImportableRecord importPipeLayer(int projectId, String sourceFile, Date imported) {
        ImportableRecord pipeLayer = getPipeLayerByName(projectId, sourceFile);
        if (pipeLayer == null)
            pipeLayer = createPipeLayer(projectId, sourceFile);
        pipeLayer.setImported(imported);
        SelectionModel.getDatabaseManager().getDb().getPipeLayerDao().update((PipeLayer) pipeLayer);
        return pipeLayer;
    }

    /**
     * The project id is read from SelectionModel at call time, and the returned node is not
     * persisted.
     */
    public PipeNode createPipeNodeForCurrentProject(GeoCoord geoLocation, Integer pipeLayerId) {
        return createPipeNodeForProject(SelectionModel.getInstance().getProjectId(), geoLocation,
                pipeLayerId);
    }

    /**
     * Persisting counterpart of createPipeNodeForProject: loads the project by id, then builds and
     * writes the node.
     */
    public PipeNode createPipeNode(int projectId, GeoCoord geoLocation, Integer pipeLayerId) {
        Project project = SelectionModel.getDatabaseManager().getDb().getProjectDao()
                .queryForId(projectId);
        return createPipeNode(project, geoLocation, pipeLayerId);
    }

    /**
     * The project must be a database Project, because of the cast. The node is written, so it has
     * an id when returned.
     */
    public PipeNode createPipeNode(Project2 project, GeoCoord geoLocation, Integer pipeLayerId) {
        PipeNode pipeNode = new PipeNode();
        pipeNode.setCoord(geoLocation);
        pipeNode.setProject((Project) project);
        if (pipeLayerId != null)
            pipeNode.setPipeLayer(SelectionModel.getDatabaseManager().getDb().getPipeLayerDao()
                    .queryForId(pipeLayerId));
        SelectionModel.getDatabaseManager().getDb().getPipeNodeDao().create(pipeNode);
        return pipeNode;
    }

    /**
     * Only updates, so a node that has never been written is not inserted here.
     */
    @Override
    public void updateNode(PipeNode2 node1) {
        SelectionModel.getDatabaseManager().getDb().getPipeNodeDao().update((PipeNode) node1);
    }

    /**
     * Links the node and writes the deployment. The deployment must be a LoggerDeployment and the
     * node a PipeNode.
     */
    @Override
    public void setDeploymentNode(PipeNode2 endNode, LoggerDeployment2 loggerDeployment) {
        loggerDeployment.setPipeNode((PipeNode) endNode);
        SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao()
                .update((LoggerDeployment) loggerDeployment);
    }

    public PipeNode2 getPipeNode(int nodeId) {
        return SelectionModel.getDatabaseManager().getDb().getPipeNodeDao().queryForId(nodeId);
    }

    @Override
    public List<? extends PipeNode2> getPipeNodes(int projectId) {
        return SelectionModel.getDatabaseManager().getDb().getPipeNodeDao()
                .findPipeNodesForProject(projectId);
    }

    /**
     * The new segment comes first and the old one second. Style, modification details and pipe
     * length flow from old to new, and then the new row is written. The new segment must already
     * exist, because this issues an update.
     */
    private void copySegmentFields(Pipe<Date> segmentNew, Pipe<Date> segmentOld) {
        segmentOld.copyStyleTo(segmentNew);
        segmentNew.setModified(segmentOld.getModified());
        segmentNew.setModifiedBy(segmentOld.getModifiedBy());
        segmentNew.setPipeLength(segmentOld.getPipeLength());
        SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao()
                .update((PipeSegment) segmentNew);
    }

    /**
     * Deletes by row id only. Connection entries or nodes that refer to the segment are not
     * touched here.
     */
    public void deletePipeSegment(int pipeSegmentId) {
        SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao()
                .deleteById(pipeSegmentId);
    }

    @Override
    public List<PipeSegment> getPipeSegments(int projectId) {
        return SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao()
                .findPipeSegmentsForProject(projectId, null, null);
    }

    /**
     * The two numbers are deployment ids passed to queryForId. The connection is inserted first so
     * that each entry can reference it, then the lengths are summed and written with a second
     * update.
     */
    @Override
    public PipeInfo createLoggerConnection(int loggerNumber1, int loggerNumber2, int[] segmentIds) {
        LoggerDeployment d1, d2;
        d1 = SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao()
                .queryForId(loggerNumber1);
        d2 = SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao()
                .queryForId(loggerNumber2);

        LoggerConnection connection = new LoggerConnection();
        connection.setLoggerDeployment1(d1);
        connection.setLoggerDeployment2(d2);
        // The sum starts from whatever length the fresh connection reports.
        Double pipeLength = connection.getPipeLength();
        SelectionModel.getDatabaseManager().getDb().getLoggerConnectionDao().create(connection);
        for (int i = 0; i < segmentIds.length; i++) {
            PipeSegment segment = SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao()
                    .queryForId(segmentIds[i]);
            // When the start is null, the first segment's length becomes the total. For example, a
            // null start with segments of 10.0 and 5.5 gives 15.5.
            if (pipeLength != null) {
                pipeLength += segment.getPipeLength();
            } else
                pipeLength = segment.getPipeLength();
            // The loop index is stored in the entry, which records the segment's position along
            // the connection.
            LoggerConnectionEntry entry = new LoggerConnectionEntry(i, connection, segment);
            SelectionModel.getDatabaseManager().getDb().getLoggerConnectionEntryDao().create(entry);
        }
        // The length is known only after the loop, which is why the connection is updated after it
        // was created.
        connection.setPipeLength(pipeLength);
        SelectionModel.getDatabaseManager().getDb().getLoggerConnectionDao().update(connection);
        return connection;
    }

    @Override
    public void deleteLoggerConnection(int id) {
        SelectionModel.getDatabaseManager().getDb().getLoggerConnectionDao().deleteById(id);
    }

    @Override
    public List<PipeSegment> getSegmentsForConnection(int connectionId) {
        return SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao()
                .findPipeSegmentsForLoggerConnection(connectionId);
    }

    /**
     * Returns the first match or null. Unlike getSegmentsBetween, several matches do not throw
     * here.
     */
    @Override
    public PipeInfo getLoggerConnection(int loggerNumber1, int loggerNumber2) {
        List<LoggerConnection> connections = SelectionModel.getDatabaseManager().getDb()
                .getLoggerConnectionDao()
                .findLoggerConnectionsForDeployments(loggerNumber1, loggerNumber2);
        return (connections != null && !connections.isEmpty() ? connections.get(0) : null);
    }

    /**
     * Passes a null uuid so a random one is generated, and the segment is not persisted.
     */
    public PipeSegment createPipeSegmentForCurrentProject(PipeNode2 node1, PipeNode2 node2,
            Integer pipeLayerId) {
        return createPipeSegmentForProject(SelectionModel.getInstance().getProjectId(),
                null, node1, node2, pipeLayerId);
    }

    public PipeSegment createPipeSegmentForProject(int projectId, String uuid, PipeNode2 node1,
            PipeNode2 node2, Integer pipeLayerId) {
        Project project = SelectionModel.getDatabaseManager().getDb().getProjectDao()
                .queryForId(projectId);
        return buildPipeSegment(project, uuid, node1, node2, pipeLayerId);
    }

    /**
     * Sets the uuid after the nodes, using the same rule as createPipeSegment: a null uuid is
     * replaced by a random one unless the segment already reports a uuid as set.
     */
    public PipeSegment buildPipeSegment(Project2 project, String uuid, PipeNode2 node1,
            PipeNode2 node2, Integer pipeLayerId) {
        PipeSegment segment = new PipeSegment();
        segment.setProject((Project) project);
        segment.setNode1((PipeNode) node1);
        segment.setNode2((PipeNode) node2);
        segment.setUuid(uuid != null
                || segment.isUuidSet() ? uuid : UUID.randomUUID().toString());
        if (pipeLayerId != null)
            segment.setPipeLayer(SelectionModel.getDatabaseManager().getDb().getPipeLayerDao()
                    .queryForId(pipeLayerId));
        return segment;
    }

    /**
     * Loads the project and builds an unsaved node, unlike createPipeNode(int, ...), which also
     * writes it.
     */
    public PipeNode createPipeNodeForProject(int projectId, GeoCoord geoLocation, Integer pipeLayerId) {
        Project project = SelectionModel.getDatabaseManager().getDb().getProjectDao()
                .queryForId(projectId);
        return buildPipeNode(project, geoLocation, pipeLayerId);
    }

    public PipeNode buildPipeNode(Project2 project, GeoCoord geoLocation, Integer pipeLayerId) {
        PipeNode pipeNode = new PipeNode();
        pipeNode.setCoord(geoLocation);
        pipeNode.setProject((Project) project);
        if (pipeLayerId != null)
            pipeNode.setPipeLayer(SelectionModel.getDatabaseManager().getDb().getPipeLayerDao()
                    .queryForId(pipeLayerId));
        return pipeNode;
    }

    /**
     * Returns null when no connection exists and throws when more than one exists. Otherwise it
     * returns the segments of the single connection.
     */
    @Override
    public List<PipeSegment> getSegmentsBetween(int loggerNumber1, int loggerNumber2) {
        List<LoggerConnection> loggerConnections = SelectionModel.getDatabaseManager().getDb()
                .getLoggerConnectionDao()
                .findLoggerConnectionsForDeployments(loggerNumber1, loggerNumber2);
        if (loggerConnections != null && !loggerConnections.isEmpty()) {
            if (loggerConnections.size() > 1)
                throw new IllegalStateException(
                        "Cannot have multiple connections between same pair of logger numbers");
            return getSegmentsForConnection(loggerConnections.get(0).getId());
        }
        return null;
    }

    /**
     * Replaces the connection between the two loggers. More than one existing connection throws
     * before anything is deleted.
     */
    @Override
    public void saveConnection(int l1, int l2, List<? extends Pipe<Date>> segments) {
        List<LoggerConnection> loggerConnections = SelectionModel.getDatabaseManager().getDb()
                .getLoggerConnectionDao().findLoggerConnectionsForDeployments(l1, l2);
        if (loggerConnections != null && !loggerConnections.isEmpty()) {
            if (loggerConnections.size() > 1)
                throw new IllegalStateException(
                        "Cannot have multiple connections between same pair of logger numbers");
            // deleteConnection removes the old segments and connection record before the new ones
            // are written.
            deleteConnection(loggerConnections.get(0).getId());
        }
        // Runs even when nothing was deleted. A null or empty list saves nothing, so such a call
        // only removes an existing connection.
        saveConnectionSegments(l1, l2, segments);
    }

    /**
     * Each segment must be a PipeSegment whose project is set.
     */
    private void saveConnectionSegments(int loggerNumber1, int loggerNumber2,
            List<? extends Pipe> segments) {
        if (segments != null && !segments.isEmpty()) {
            int[] segmentIds = new int[segments.size()];
            PipeNode2 node1, node2;
            // The endpoints list has one more entry than segments, so three segments give four
            // nodes. Segment i is rebuilt between endpoints i and i+1, which assumes the segments
            // are in chain order.
            List<PipeNode2> endpoints = collectNodes(segments);
            for (int i = 0; i < segments.size(); i++) {
                PipeSegment segmentOld = (PipeSegment) segments.get(i);
                node1 = endpoints.get(i);
                node2 = endpoints.get(i + 1);
                // The new row keeps the old segment's project, uuid and layer, and it is persisted
                // here so it gets an id.
                PipeSegment segmentNew = createPipeSegment(
                        segmentOld.getProject().getId(),
                        segmentOld.getUuid(),
                        node1,
                        node2,
                        getLayerId(segmentOld.getPipeLayer()));
                // Runs after the create, because copySegmentFields issues an update on the new
                // row.
                copySegmentFields(segmentNew, segmentOld);
                segmentIds[i] = segmentNew.getId();
                // The start node of the first segment goes to logger 1 and the end node of the
                // last goes to logger 2. With a single segment, both attachments happen in the
                // same pass.
                if (i == 0)
                    attachNodeToDeployment(loggerNumber1, segmentNew.getNode1());
                if (i == segments.size() - 1)
                    attachNodeToDeployment(loggerNumber2, segmentNew.getNode2());
            }
            // The connection is recorded through the repository from SelectionModel, not through
            // this object directly.
            SelectionModel.getInstance().getPipeNetworkRepository()
                    .createLoggerConnection(loggerNumber1, loggerNumber2, segmentIds);
        }
    }

    /**
     * Uses only segment 0's node1 and then every segment's node2. The node1 of later segments is
     * ignored, so the list must be non-empty, which the caller checks.
     */
    private List<PipeNode2> collectNodes(List<? extends Pipe> segments) {
        List<PipeNode2> endpoints = new ArrayList<PipeNode2>();
        PipeNode2 node1;
        node1 = segments.get(0).getNode1();
        endpoints.add(resolveNode((PipeNode) node1));
        for (int i = 0; i < segments.size(); i++) {
            endpoints.add(resolveNode((PipeNode) segments.get(i).getNode2()));
        }
        return endpoints;
    }

    /**
     * A node id with no row yields a new persisted node with the same project, coordinate and
     * layer. In that case the returned object differs from the argument. A node that is found is
     * updated and returned as passed.
     */
    private PipeNode2 resolveNode(PipeNode node) {
        if (getPipeNode(node.getId()) == null) {
            node = createPipeNode(node.getProject().getId(), node.getCoord(),
                    getLayerId(node.getPipeLayer()));
        } else {
            updateNode(node);
        }
        return node;
    }

    /**
     * Only a found LoggerDeployment is changed. A missing deployment, or one of another type, is
     * left alone. The deployment's coordinate is moved to the node's coordinate before the link is
     * written.
     */
    private void attachNodeToDeployment(int loggerNumber, PipeNode2 node) {
        Deployment deployment = SelectionModel.getInstance().getLoggerDeploymentRepository()
                .findDeploymentById(loggerNumber);
        if (deployment != null && deployment instanceof LoggerDeployment) {
            deployment.setCoord(node.getCoord());
            LoggerDeployment loggerDeployment = (LoggerDeployment) deployment;
            loggerDeployment.setPipeNode(node);
            SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao()
                    .update(loggerDeployment);
        }
    }

    /**
     * A null layer gives a null id, which makes the node and segment creators skip the layer
     * lookup.
     */
    private Integer getLayerId(ImportableRecord layer) {
        return (layer != null ? ((PipeLayer) layer).getId() : null);
    }

    @Override
    public void deleteConnection(int id) {
        LoggerConnection connection = SelectionModel.getDatabaseManager().getDb()
                .getLoggerConnectionDao()
                .queryForId(id);
        // The connection's segments are deleted first, and only then the connection itself,
        // through the pipe network repository. The id must exist, because the connection read
        // here is used without a null check.
        for (Pipe<Date> segment : getSegmentsForConnection(connection.getId())) {
            deletePipeSegment((segment).getId());
        }
        SelectionModel.getInstance().getPipeNetworkRepository()
                .deleteLoggerConnection(connection.getId());
    }
}
