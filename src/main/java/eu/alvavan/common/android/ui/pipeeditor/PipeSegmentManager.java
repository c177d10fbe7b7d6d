package eu.alvavan.common.android.ui.pipeeditor;

import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.geo.util.GeoCalculator;
import eu.alvavan.common.sound2.PipeInfo;
import eu.alvavan.common.datetime.DateTimeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that handles the update of pipe segments based on the information
 * contained in signal correlations.
 */
public class PipeSegmentManager {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Rebuilds the node chain for every pipe segment between the two loggers of one correlation
     * and stores each segment. Does nothing when no correlation has the id or when no segment list
     * is found. Segments are handled in list order, so each one can reuse the end node of the one
     * before it.
     */
    public void updatePipeSegments(Integer id) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        MeasurementAccess<Date, Date> correlationRepo = SelectionModel.getInstance().getCorrelationRepository();
        LoggerAccess<?, Date, Date, Date> loggerDeploymentRepo = SelectionModel.getInstance().getLoggerDeploymentRepository();
        SignalCorrelation correlation = correlationRepo.getCorrelation(id);
        ChartAccess<Date> pipeInfoRepo = SelectionModel.getInstance().getPipeNetworkRepository();

        if (correlation != null) {

            LoggerDeployment2 loggerDeploymentStart = loggerDeploymentRepo.findDeploymentById(correlation.getLoggerDeploymentId1());
            LoggerDeployment2 loggerDeploymentEnd = loggerDeploymentRepo.findDeploymentById(correlation.getLoggerDeploymentId2());
            List<? extends Pipe> segments = pipeInfoRepo.getSegmentsBetween(correlation.getLoggerDeploymentId1(), correlation.getLoggerDeploymentId2());
            if (segments != null) {
                PipeNode2 node2 = null;
                for (int i = 0; i < segments.size(); i++) {

                    PipeSegment segment = (PipeSegment)segments.get(i);
                    logger.info("updating pipe segment id " + segment.getId() + " of the correlation id " + correlation.getId());

                    // for the first pipe segment create a node at the start logger of the correlation
                    if (i == 0) {
                        segment.setNode1(segment.getNode1() != null ? segment.getNode1() : createNodeAtLoggerDeployment(segment.getProject(), loggerDeploymentStart));
                    }

                    // if the pipe is not the first pipe section refer to the second node of the previous pipe segment
                    if (i > 0) {
                        // This overwrites any node1 already stored on a later segment, so
                        // consecutive segments share one node. If the previous node2 is null, the
                        // line below falls back to createNodeAtDistance from the node2 kept by the
                        // loop.
                        segment.setNode1(segments.get(i-1).getNode2());
                    }

                    // For the first segment node2 is still null at this point, so
                    // createNodeAtDistance logs an error and returns null whenever node1 is
                    // missing here.
                    PipeNode2 node1 = segment.getNode1() != null ? segment.getNode1() : createNodeAtDistance(segment.getProject(), node2, segment.getPipeLength());
                    segment.setNode1(node1);
                    // The new end node is offset by the pipe length from node1 with a second
                    // argument of 0. A null node1 gives a null node2, and that null carries on
                    // into the next segment.
                    node2 = segment.getNode2() != null ? segment.getNode2() : createNodeAtDistance(segment.getProject(), node1, segment.getPipeLength());
                    segment.setNode2(node2);
                    segment.setUuid(segment.getUuid() != null ? segment.getUuid() : UUID.randomUUID().toString());

                    PipeDiameter diameter = segment.getDiameter();
                    // Only standard diameters copy their millimetre value. DIAM_CUSTOM keeps the
                    // diameter already stored on the segment.
                    if (diameter != PipeDiameter.DIAM_CUSTOM) {
                        segment.setDiameterMm(diameter.getDiameterMm());
                    }

                    // The last segment always gets a fresh node at the end logger, even when node2
                    // was just set or reused. If there is one segment, it gets both logger nodes.
                    // If the end deployment is null, node2 becomes null.
                    if (i == segments.size() - 1) {
                        segment.setNode2(createNodeAtLoggerDeployment(segment.getProject(), loggerDeploymentEnd));
                    }

                    db.getPipeSegmentDao().update(segment);
                    // This runs after the update, so the deployments point at the same nodes that
                    // were just stored on the segment.
                    if (i == 0) {
                        setLoggerDeploymentNode(correlation.getLoggerDeploymentId1(), segment.getNode1());
                    }
                    if (i == segments.size() - 1) {
                        setLoggerDeploymentNode(correlation.getLoggerDeploymentId2(), segment.getNode2());
                    }
                }
            }
        }
    }

    /**
     * Moves the deployment onto the node's coordinate and links it to the node. A null deployment
     * is skipped. The node must not be null, because its coordinate is read without a check.
     */
    private void setLoggerDeploymentNode(int deploymentId, PipeNode2 node) {
        LoggerDeployment2 deployment = SelectionModel.getInstance().getLoggerDeploymentRepository().findDeploymentById(deploymentId);
        if (deployment != null) {
            deployment.setCoord(node.getCoord());
            deployment.setPipeNode(node);
            SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().update((LoggerDeployment) deployment);
        }

    }

    /**
     * Returns null, after logging an error, when there is no previous node to measure from.
     */
    private PipeNode2 createNodeAtDistance(Project2 project, PipeNode2 prevNode, double distance) {
        if (prevNode == null) {
            logger.error("Prev node is null. New Node cannot be calculated");
            return null;
        }
        return SelectionModel.getInstance().getPipeNetworkRepository().newNode(project, GeoCalculator.destination(prevNode.getCoord(), distance, 0), null);
    }

    /**
     * Returns null, after logging an error, when the deployment is missing. Otherwise it creates a
     * node at the logger's coordinate.
     */
    private PipeNode2 createNodeAtLoggerDeployment(Project2 project, LoggerDeployment2 deployment) {
        if (deployment == null) {
            logger.error("loggerDeployment is null. New Node cannot be created");
            return null;
        }

        return SelectionModel.getInstance().getPipeNetworkRepository().newNode(project, deployment.getCoord(), null);
    }

    /**
     * Collects all segment and node ids from the pipe segment linked
     * to the given signal correlation.
     */
    private void collectSegmentAndNodeIds(SignalCorrelation correlation, Set<Integer> segmentIds, Set<Integer> nodeIds) {
        ChartAccess<Date> pipeInfoRepo = SelectionModel.getInstance().getPipeNetworkRepository();
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        List<? extends Pipe> segments = pipeInfoRepo.getSegmentsBetween(correlation.getLoggerDeploymentId1(), correlation.getLoggerDeploymentId2());
        if (segments != null) {
            for (Pipe pipe : segments) {
                PipeSegment segment = (PipeSegment) pipe;
                // The segment is refreshed first so its node references are loaded before their
                // ids are read.
                db.getPipeSegmentDao().refresh(segment);

                segmentIds.add(segment.getId());
                PipeNode node1 = segment.getNode1();
                if (node1 != null) {
                    nodeIds.add(node1.getId());
                }
                PipeNode node2 = segment.getNode2();
                if (node2 != null) {
                    nodeIds.add(node2.getId());
                }
            }
        }
    }

    /**
     * Deletes all pipe segments that were manually drawn and are not
     * linked to signal correlations yet. (orphan segments).
     */
    public void deleteOrphanSegments(List<? extends SignalCorrelation> correlations) {
        // First gathers every segment and node used by the given correlations. Then any manually
        // drawn segment of the current project that is not among them is deleted, together with
        // those of its nodes that the gathered segments do not use. An empty correlation list makes every manually drawn segment an
        // orphan.
        SelectionModel model = SelectionModel.getInstance();
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        Set<Integer> segmentIds = new HashSet<Integer>();
        HashSet<Integer> nodeIds = new HashSet<Integer>();

        for (SignalCorrelation correlation : correlations) {
            collectSegmentAndNodeIds(correlation, segmentIds, nodeIds);
        }

        List<PipeSegment> manuallyDrawnSegments = SelectionModel.getDatabaseManager().getDb().getPipeSegmentDao().findManuallyDrawnPipeSegmentsForProject(model.getProjectId());
        Set<Integer> orphanSegmentIds = new HashSet<Integer>();
        Set<Integer> orphanNodeIds = new HashSet<Integer>();
        for (Pipe pipe : manuallyDrawnSegments) {
            PipeSegment s = (PipeSegment) pipe;
            db.getPipeSegmentDao().refresh(s);

            // A node of an orphan segment is kept if a kept segment also uses it, so nodeIds is
            // checked before a node is marked for deletion.
            if (!segmentIds.contains(s.getId())) {
                orphanSegmentIds.add(s.getId());
                PipeNode node1 = s.getNode1();
                if (node1 != null && !nodeIds.contains(node1.getId())) {
                    orphanNodeIds.add(node1.getId());
                }

                PipeNode node2 = s.getNode2();
                if (node2 != null && !nodeIds.contains(node2.getId())) {
                    orphanNodeIds.add(node2.getId());
                }
            }
        }

        // Segments are deleted before nodes, so no segment row is left pointing at a node that has
        // already been deleted.
        int nSegments = db.getPipeSegmentDao().deleteIds(orphanSegmentIds);
        logger.info(nSegments + " orphan pipe segments deleted.");

        int nNodes = db.getPipeNodeDao().deleteIds(orphanNodeIds);
        logger.info(nNodes + " orphan pipe nodes deleted.");
    }

    public void updateAllPipeSegments() {
        SelectionModel model = SelectionModel.getInstance();
        List<? extends SignalCorrelation<Date>> correlations = model.getCorrelationRepository().findCorrelationsForProject(model.getProjectId());
        for (SignalCorrelation<Date> correlation : correlations) {
            updatePipeSegments(correlation.getId());
        }
    }

    /**
     * Creates copies pipe segments linked to the provided correlation.
     * @param correlation the correlation
     * @return a list of pipe segments, empty if the correlation does not contain any segments
     */
    public List<PipeSegment> copyPipeSegments(SignalCorrelation correlation) {
        // The copies are created with null nodes. Only style, modification data and length are
        // carried over, and the copies get the current project id.
        List<PipeSegment> segmentsCopy = new ArrayList<PipeSegment>();
        if (correlation != null) {
            List<? extends Pipe> segments = SelectionModel.getInstance().getPipeNetworkRepository()
                    .getSegmentsBetween(correlation.getLoggerDeploymentId1(), correlation.getLoggerDeploymentId2());
            if (segments != null) {
                for (Pipe segment : segments) {
                    Pipe s = SelectionModel.getInstance().getPipeNetworkRepository()
                            .createSegment(SelectionModel.getInstance().getProjectId(), null, null, null, null);
                    segment.copyStyleTo(s);
                    s.setModified(segment.getModified());
                    s.setModifiedBy(segment.getModifiedBy());
                    s.setPipeLength(segment.getPipeLength());
                    segmentsCopy.add((PipeSegment)s);
                }
            }
        }
        return segmentsCopy;
    }

    /**
     * Replaces all pipe segments between the two loggers of a given correlation using the list provided.
     * This method also handles the deletion of pipe segments if the provided list is empty.
     * @param correlation the correlation which defines the pair of loggers
     * @param newSegments the replacement for the currently restored pipe
     */
    public void replacePipeSegments(SignalCorrelation correlation, List<PipeSegment> newSegments) {
        if (correlation != null) {
            ChartAccess<Date> pipeRepo = SelectionModel.getInstance().getPipeNetworkRepository();
            final DateTimeType<Date, Date, Date> dateTimeType = SelectionModel.getInstance().getDataRepository().getDateTimeType();
            // A non-empty list replaces the stored segments. An empty list only deletes the
            // existing pipe info, if there is any. In both cases, a null correlation does nothing.
            if (!newSegments.isEmpty()) {

                // delete original pipe segments
                if (correlation.getLoggerConnectionId() != null) {
                    // The old segments are deleted before the new ones are saved, so the link call
                    // below sees only the new set.
                    pipeRepo.deleteConnection(correlation.getLoggerConnectionId());
                }

                // insert new pipe segments
                int[] segmentIds = new int[newSegments.size()];
                for (int i = 0; i < newSegments.size(); i++) {
                    final PipeSegment s = newSegments.get(i);
                    pipeRepo.savePipe(s, null, false, dateTimeType);
                    // The id is read after saving, because saving is what gives the segment its
                    // id. The array keeps the order of the list.
                    segmentIds[i] = s.getId();
                }

                // update correlation
                pipeRepo.createLoggerConnection(correlation.getLoggerDeploymentId1(), correlation.getLoggerDeploymentId2(), segmentIds);
            } else {
                PipeInfo info = pipeRepo.getLoggerConnection(correlation.getLoggerDeploymentId1(), correlation.getLoggerDeploymentId2());
                if (info != null) {
                    // delete originally restored pipe segments
                    pipeRepo.deleteConnection(info.getId());
                }
            }
        }
    }
}
