/*
 * Edits the chain of pipe segments that links the two logger deployments of one signal
 * correlation. The constructor fetches the correlation and both deployments; then reset loads the
 * stored segments, or initSegments builds one fresh segment, and each derives the node list from
 * those segments. Node i is the start of segment i and the end of segment i-1, so there is always
 * one more node than segments, and every edit keeps both lists aligned. Selecting a node records
 * the segment index on each side; adding, moving and deleting nodes act on those indices by
 * splitting, replacing or merging segments while carrying over diameter and material. save writes
 * the last segment's diameter and material as preferences and hands the whole list to the
 * repository.
 */
package eu.alvavan.common.android.ui.pipeeditor;

import android.content.Context;

import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.model.calc.PipeSettings;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.pipe.DiameterModel.DiameterItem;
import eu.alvavan.common.android.ui.pipe.LeakCalculationResult;
import eu.alvavan.common.android.ui.pipe2.NodePosition;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.sound2.PipeSoundVelocity;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.geo.util.GeoCalculator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeEditor {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Looked up by ID in the constructor; its two deployment IDs key the segment queries and the
     * final save.
     */
    private SignalCorrelation connection;
    /**
     * Repository that creates nodes and segments, reads the stored segments and saves the edited
     * list.
     */
    private ChartAccess<Date> pipeManager;
    /**
     * Rebuilt from segments by rebuildNodes, then grown or shrunk by one entry together with each
     * split or merge.
     */
    private List<PipeNode2> nodes;
    private List<PipeSegment> segments;
    /**
     * Null when no node is selected; stepSelection, addNodeBefore, addNodeAfter and deleteNode
     * unbox it, so they need a selection.
     */
    private Integer selectedNodeIndex;
    /**
     * Chosen by selectSegment, independently of the node selection, and read by updateSegment and
     * the selected-segment getters.
     */
    private Integer selectedSegmentIndex;
    /**
     * Segment to the left of the selected node (node index - 1), or null for the first node.
     */
    private Integer leftSegmentIndex;
    /**
     * Segment to the right of the selected node (equal to the node index), or null for the last
     * node.
     */
    private Integer rightSegmentIndex;
    //Listener for events
    private PipeEditorListener listener;
    /**
     * Used to read the pipe diameter and material settings in initSegments.
     */
    private Context context;

    /**
     * These deployments supply the end nodes and coordinates for buildSegment and initFirstNode.
     */
    private LoggerDeployment2 startDeployment;
    private LoggerDeployment2 endDeployment;

    /**
     * selectNode and selectSegment call these without a null check, so a listener must be set
     * before any selection is made.
     */
    public interface PipeEditorListener {
        void onNodeTypeChanged(NodePosition position);
        void onSegmentsChanged();
    }

    /**
     * Loads only the correlation, the repository and the deployments; reset or initSegments must
     * run before any node or segment method, because nodes and segments stay null until then.
     */
    public PipeEditor(int connectionID, Context c) {
        context = c;
        connection = SelectionModel.getInstance().getCorrelationRepository().getCorrelation(connectionID);
        pipeManager = SelectionModel.getInstance().getPipeNetworkRepository();

        loadDeployments();
    }

    /**
     * Returns this so that it can be chained onto the constructor.
     */
    public PipeEditor setListener(PipeEditorListener l) {
        listener = l;
        return this;
    }

    /*===================================== init methods =====================================*/
    public void reset() {
        //load segments from database
        loadSegments();
        //build the nodes from existing segments
        rebuildNodes();

        //reset selection
        this.selectedNodeIndex = null;
        // The selection is cleared directly rather than through selectNode(null), so no listener
        // callback fires.
        this.selectedSegmentIndex = null;
        this.leftSegmentIndex = null;
        this.rightSegmentIndex = null;
    }

    /**
     * Discards any current segments and starts from a single segment between the two deployments,
     * using the diameter and material held in the pipe settings.
     */
    public void initSegments(boolean addInitialNode) {
        //create initial segment with size from preferences and add it to segments list
        Pipe p = buildSegment(PipeSettings.getPipeDiameter(context), PipeSettings.getPipeMaterial(context));
        segments = new ArrayList<PipeSegment>();

        // The list holds PipeSegment, so the repository must return that concrete type from
        // createSegment.
        segments.add((PipeSegment) p);

        //update the list of nodes from the existing segments
        rebuildNodes();

        //adds a middle node to the initial segment if necessary
        if (addInitialNode) {
            // After this there are two segments and three nodes, with node 0 selected.
            initFirstNode();
        }
    }

    public SignalCorrelation getConnection() {
        return this.connection;
    }

    /**
     * Classifies the stored segments, not the edited list: more than one gives MIXED_PIPE, exactly
     * one gives SINGLE_PIPE, and none or a null result gives NO_PIPE.
     */
    public LeakCalculationResult getPipeType() {
        List<? extends Pipe<Date>> newSegments = pipeManager.getSegmentsBetween(connection.getLoggerDeploymentId1(), connection.getLoggerDeploymentId2());

        LeakCalculationResult result;
        if(newSegments != null && newSegments.size() > 0) {
            if(newSegments.size() > 1) {
                result = LeakCalculationResult.MIXED_PIPE;
            } else { //size == 1
                result = LeakCalculationResult.SINGLE_PIPE;
            }
        } else {
            result = LeakCalculationResult.NO_PIPE;
            logger.info("No loggerconnection and pipesegments found.");
        }

        return result;
    }

    //load the existing pipe segments from db
    private void loadSegments() {
        this.segments = new ArrayList<PipeSegment>();

        List<? extends Pipe<Date>> newSegments = pipeManager.getSegmentsBetween(connection.getLoggerDeploymentId1(), connection.getLoggerDeploymentId2());
        // A null result leaves the list empty.
        if (newSegments != null) {
            for (Pipe pi : newSegments) {
                this.segments.add((PipeSegment) pi);
            }
        }
    }

    /**
     * Needs at least one segment, since segments.get(0) throws on an empty list. Example: segments
     * A-B and B-C give nodes [A, B, C]. This assumes each segment starts where the previous one
     * ends.
     */
    private void rebuildNodes() {
        this.nodes = new ArrayList<PipeNode2>();

        //add neighbour nodes to the list
        this.nodes.add(segments.get(0).getNode1());
        for (int i = 0; i < this.segments.size(); i++) {
            this.nodes.add(segments.get(i).getNode2());
        }
    }

    //returns previous index or null if there is no node to select or the segment to edit
    private Integer previousIndex(int selInd) {
        // The left segment of node k is k - 1. Example: with 3 segments, node 0 has none and node
        // 2 has segment 1.
        if (selInd != 0) {
            return selInd - 1;
        } else {
            return null;
        }
    }

    //returns next index or null if there is no node to select or the segment to edit
    private Integer nextIndex(int selInd) {
        // The right segment of node k is k while k is below the segment count. With 3 segments,
        // node 3 is the last node and gets null.
        if (selInd < this.segments.size()) {
            return selInd;
        } else {
            return null;
        }
    }

    /*===================================== Node Logic =====================================*/
    /**
     * Moves the node selection one step to the left or to the right.
     *
     * @param directionRight flag for the direction [left == false || right == true]
     */
    public void stepSelection(boolean directionRight) {

        // Stops at either end instead of wrapping around; a null selection throws when unboxed.
        if (directionRight && selectedNodeIndex < this.nodes.size() - 1) {
            selectNode(selectedNodeIndex + 1);
        } else if (!directionRight && selectedNodeIndex > 0) {
            selectNode(selectedNodeIndex - 1);
        }
    }

    public void selectNode(Integer nodeIndex) {
        // An out-of-range index changes nothing, but the callback still fires with the current
        // node's type.
        if (nodeIndex != null && nodeIndex >= 0 && nodeIndex < this.nodes.size()) {
            this.selectedNodeIndex = nodeIndex;

            this.leftSegmentIndex = previousIndex(this.selectedNodeIndex);
            this.rightSegmentIndex = nextIndex(this.selectedNodeIndex);
        }
        //no selectedNodeIndex
        if (nodeIndex == null) {
            this.selectedNodeIndex = null;
            this.leftSegmentIndex = null;
            this.rightSegmentIndex = null;
        }
        // Fires on every call; for a null index it reports NO_NODE.
        listener.onNodeTypeChanged(getNodeType(selectedNodeIndex));
    }

    /**
     * Add a node before the selected one -> left
     */
    public void addNodeBefore() {
        // The first node has no left segment, so nothing happens there.
        if (selectedNodeIndex != 0) {
            //calc the middle coordinate for the new node
            GeoCoord geo = midpoint(
                    new LatLong(this.nodes.get(selectedNodeIndex - 1).getLat(),
                            this.nodes.get(selectedNodeIndex - 1).getLon()),
                    new LatLong(this.nodes.get(selectedNodeIndex).getLat(),
                            this.nodes.get(selectedNodeIndex).getLon()));

            // Example: nodes [A, B, C] with B selected insert M at index 1, giving [A, M, B, C]
            // and segments A-M, M-B, B-C; M then becomes selected.
            Integer newSelectedNode = addNode(geo, false);

            if (newSelectedNode != null) {
                selectNode(newSelectedNode);
            }
        }
    }

    /**
     * Add a node after the selected one -> right
     */
    public void addNodeAfter() {
        // The last node has no right segment, so nothing happens there.
        if (selectedNodeIndex != this.nodes.size() - 1) {
            //calc the middle coordinate for the new node
            LatLong tLatLong = new LatLong(
                    this.nodes.get(selectedNodeIndex + 1).getLat(),
                    this.nodes.get(selectedNodeIndex + 1).getLon());

            GeoCoord geo = midpoint(
                    new LatLong(this.nodes.get(selectedNodeIndex).getLat(),
                            this.nodes.get(selectedNodeIndex).getLon()),
                    tLatLong);


            // The new node goes at the selected index + 1, between the selected node and its right
            // neighbour, and the selected node keeps its index.
            Integer newSelectedNode = addNode(geo, true);

            if (newSelectedNode != null) {
                selectNode(newSelectedNode);
            }
        }
    }

    /**
     * Returns the new node's index, or null when the chosen side has no segment. The selection and
     * the side indices must already be set, as initFirstNode does before calling it.
     */
    private Integer addNode(GeoCoord middleCoord, boolean right) {
        PipeNode2 middleNode = pipeManager.createNode(middleCoord, null);

        Pipe segmentToEdit = null;
        PipeNode2 node1 = null;
        PipeNode2 node2 = null;
        boolean valid = true;
        int newPosition = 0;
        if (right && rightSegmentIndex != null) {
            // For a right insert, the segment runs from the selected node to that segment's own
            // end node.
            newPosition = selectedNodeIndex + 1;
            segmentToEdit = this.segments.get(rightSegmentIndex);
            node1 = this.nodes.get(selectedNodeIndex);
            node2 = segmentToEdit.getNode2();
        } else if (!right && leftSegmentIndex != null) {
            newPosition = selectedNodeIndex;
            segmentToEdit = this.segments.get(leftSegmentIndex);
            node1 = segmentToEdit.getNode1();
            node2 = this.nodes.get(selectedNodeIndex);
        } else {
            //left or right neighbour is missing => no changes needed
            logger.info("addNode not successful!");
            valid = false;
        }
        //everything ok -> insert node
        if (valid) {
            // splitSegment turns one segment into two while the node list gains one entry, so the
            // two lists stay aligned.
            splitSegment(segmentToEdit, node1, node2, middleNode);
            this.nodes.add(newPosition, middleNode);
            return newPosition;
        } else {
            return null;
        }
    }

    /**
     * Delete selected node
     */
    public void deleteNode() {
        // prohibit sensors delete
        if (selectedNodeIndex != 0 && selectedNodeIndex < this.nodes.size() - 1) {
            // Reads leftSegmentIndex and rightSegmentIndex from the current selection, so it must
            // run before the node is removed and the selection changes.
            mergeSegments(selectedNodeIndex);
            this.nodes.remove(selectedNodeIndex.intValue());
            // selectedNodeIndex still holds the deleted index, so this selects the node that was
            // on its left. Example: deleting C from [A, B, C, D] leaves [A, B, D] with B selected.
            selectNode(selectedNodeIndex - 1);
        } else {
            logger.warn("Sensors cant be deleted!");
        }
    }

    /**
     * Gives the type of the neighbour to the right of nodeIndex: RIGHT_NODE when that neighbour is
     * the last node, INTERMEDIATE_NODE otherwise, and null for a null or last index. Example: with
     * 4 nodes, index 2 gives RIGHT_NODE and index 1 gives INTERMEDIATE_NODE.
     */
    public NodePosition getRightNodeType(Integer nodeIndex) {
        if (nodeIndex != null && nodeIndex != this.nodes.size() - 1) {
            if (nodeIndex == this.nodes.size() - 2) {
                return NodePosition.RIGHT_NODE;
            } else {
                return NodePosition.INTERMEDIATE_NODE;
            }
        } else {
            return null;
        }
    }

    /**
     * Mirrors getRightNodeType for the left neighbour: index 1 gives LEFT_NODE, a higher index
     * gives INTERMEDIATE_NODE, and 0 or null gives null.
     */
    public NodePosition getLeftNodeType(Integer nodeIndex) {
        if (nodeIndex != null && nodeIndex != 0) {
            if (nodeIndex == 1) {
                return NodePosition.LEFT_NODE;
            } else {
                return NodePosition.INTERMEDIATE_NODE;
            }
        } else {
            return null;
        }
    }

    //update selected node coordinate
    public void updateNodeCoord(GeoCoord latLong) {
        if (this.selectedNodeIndex != null) {
            // Both neighbouring segments are then recreated around the moved node with their
            // diameter and material kept; a null side index at either end is skipped.
            this.nodes.get(selectedNodeIndex).setCoord(latLong);
            //replace left and right segment
            replaceSegment(rightSegmentIndex, false);
            replaceSegment(leftSegmentIndex, true);
        }
    }

    //selects the first node and adds a middle node to the first segment
    private void initFirstNode() {
        // The selection is set by hand, so addNode can split segment 0 without a listener
        // callback; node 0 stays selected afterwards.
        this.selectedNodeIndex = 0;
        this.leftSegmentIndex = null;
        this.rightSegmentIndex = 0;
        // The midpoint comes from the deployment coordinates, not from the node coordinates.
        addNode(midpoint(LatLongUtils2.toLatLong(startDeployment.getCoord()), LatLongUtils2.toLatLong(endDeployment.getCoord())), true);
    }

    /*=================================== getter & setter ===================================*/
    public List<PipeNode2> getNodes() {
        return this.nodes;
    }

    //returns the node type of a node  UI: [left,right,middle]
    private NodePosition getNodeType(Integer nodeIndex) {
        // Index 0 is checked first, so with a single node that node would count as LEFT_NODE.
        if (nodeIndex == null) {
            return NodePosition.NO_NODE;
        } else {
            //is left most
            if (nodeIndex == 0) {
                return NodePosition.LEFT_NODE;
            } else if (nodeIndex == this.nodes.size() - 1) {
                return NodePosition.RIGHT_NODE;
            } else {
                return NodePosition.INTERMEDIATE_NODE;
            }
        }
    }

    public Integer getSelectedNodeIndex() {
        return this.selectedNodeIndex;
    }

    /**
     * Needs a selected node; a null index throws when unboxed.
     */
    public GeoCoord getSelectedNodeCoord() {
        return this.nodes.get(this.selectedNodeIndex).getCoord();
    }

    public GeoCoord getNodeCoord(Integer i) {
        return this.nodes.get(i).getCoord();
    }

    /*============================ Segment logic ============================*/
    //delete existing and create new segment for right or left neighbour
    private void replaceSegment(Integer position, boolean left) {
        // A null position means the selected node has no segment on that side.
        if (position != null) {
            Pipe aktSeg = this.segments.get(position);
            Pipe newSegment = null;

            if (left) {
                // The left segment keeps its start node and now ends at the selected node; the
                // right segment starts there and keeps its end node.
                newSegment = pipeManager.createSegment(aktSeg.getNode1(), this.nodes.get(selectedNodeIndex.intValue()), null);
            } else {
                newSegment = pipeManager.createSegment(this.nodes.get(selectedNodeIndex.intValue()), aktSeg.getNode2(), null);
            }

            newSegment.setDiameterMm(aktSeg.getDiameterMm());
            newSegment.setMaterial(aktSeg.getMaterial());

            // Swaps by identity, so the new segment takes the old one's index and the list length
            // stays the same.
            for (int i = 0; i < this.segments.size(); i++) {
                if (this.segments.get(i) == aktSeg) {
                    this.segments.remove(i);
                    this.segments.add(i, (PipeSegment) newSegment);
                }
            }
        }
    }

    //create a new left and right segment, copies attributes from existingSegment
    private void splitSegment(Pipe existingSegment, PipeNode2 node1, PipeNode2 node2, PipeNode2 middleNode) {
        // Only diameter and material are copied to the two halves; length and sound velocity are
        // not.
        Pipe<Date> segment1 = pipeManager.createSegment(node1, middleNode, null);
        Pipe<Date> segment2 = pipeManager.createSegment(middleNode, node2, null);

        for (int i = 0; i < segments.size(); i++) {
            //find existing segment
            if (segments.get(i) == existingSegment) {
                //set attributes
                segment1.setDiameterMm(existingSegment.getDiameterMm());
                segment2.setDiameterMm(existingSegment.getDiameterMm());
                segment1.setMaterial(existingSegment.getMaterial());
                segment2.setMaterial(existingSegment.getMaterial());
                //delete existing segment and add new segments
                segments.remove(i);
                segments.add(i, (PipeSegment) segment1);
                segments.add(i + 1, (PipeSegment) segment2);
            }
        }
    }

    //merges left and right neighbor of position
    private void mergeSegments(Integer position) {

        // Both side indices must be non-null, which holds for any node other than the first and
        // last.
        PipeNode leftNode = this.segments.get(leftSegmentIndex).getNode1();
        PipeNode rightNode = this.segments.get(rightSegmentIndex).getNode2();

        //create new segment and copy attributes
        Pipe<Date> pi = pipeManager.createSegment(leftNode, rightNode, null);
        pi.setDiameterMm(segments.get(leftSegmentIndex).getDiameterMm());
        pi.setMaterial(segments.get(leftSegmentIndex).getMaterial());

        //replace found segments with merged segment
        int index = position -1;
        if(index + 1 < segments.size()) {
            segments.get(index);

            segments.remove(index);
            segments.remove(index);
            segments.add(index, (PipeSegment) pi);
        }
    }

    //update the selected segment
    public void updateSegment(DiameterItem diameterItem, PipeMaterial pipeMaterial, Double length) {
        // Does nothing when no segment is selected.
        if (selectedSegmentIndex != null) {

            PipeDiameter di = diameterItem.getDiameterType();
            // A custom diameter is stored in millimetres, while a preset is stored as its enum
            // value.
            if (di == PipeDiameter.DIAM_CUSTOM) {
                segments.get(selectedSegmentIndex).setDiameterMm(diameterItem.getDiameter());
            } else {
                segments.get(selectedSegmentIndex).setDiameter(di);
            }
            segments.get(selectedSegmentIndex).setMaterial(pipeMaterial);

            // The length is stored as given; recalculateLengths and getSegmentLength keep it as
            // long as it is positive.
            segments.get(selectedSegmentIndex).setPipeLength(length);

            //save sound velocity by material
            segments.get(selectedSegmentIndex).setSoundVelocity(
                    PipeSoundVelocity.calcSoundVelocity(pipeMaterial, Double.valueOf(diameterItem.getDiameter())));
        }
    }


    //return the central coord of the segment with param index
    private GeoCoord getSegmentCenter(Integer index) {
        // Returns null for a null index or one at or past the segment count.
        if (index !=  null && index < this.segments.size()) {
            return midpoint(
                    new LatLong(this.segments.get(index).getNode1().getCoord().getLat(),
                            this.segments.get(index).getNode1().getCoord().getLon()),
                    new LatLong(this.segments.get(index).getNode2().getCoord().getLat(),
                            this.segments.get(index).getNode2().getCoord().getLon()));
        }
        return null;
    }

    public boolean isValidSegmentIndex(Integer index) {
        // A null index throws when unboxed, so callers must pass a value.
        return segments != null && index < segments.size() && index >= 0;
    }

    /**
     * A null or out-of-range index clears the segment selection; the callback fires either way.
     */
    public void selectSegment(Integer newSelectedSegmentIndex) {
        //find valid segment index
        if(newSelectedSegmentIndex != null && newSelectedSegmentIndex >= 0 && newSelectedSegmentIndex < segments.size()) {
            selectedSegmentIndex = newSelectedSegmentIndex;
        } else {
            selectedSegmentIndex = null;
        }

        listener.onSegmentsChanged();
    }

    public Integer getSelectedSegmentIndex() {
        return selectedSegmentIndex;
    }

    public GeoCoord getSelectedSegmentCoord() {
        return getSegmentCenter(selectedSegmentIndex);
    }

    /**
     * Needs a selected segment; null throws when unboxed.
     */
    public Pipe getSelectedSegment() {
        return segments.get(selectedSegmentIndex);
    }

    //return the diameter from the last segment in list
    private PipeDiameter getLastDiameter() {
       // The last segment is the one that ends at the end deployment.
       return segments.get(segments.size()-1).getDiameter();
    }

    //returns the material from the last pipesegment in list
    private PipeMaterial getLastMaterial() {
        return segments.get(segments.size()-1).getMaterial();
    }

    /**
     * Preferences are written first, from the last segment; then the whole list is passed to the
     * repository under the two deployment IDs.
     */
    public void save(Context context) {
        savePreferences(context, getLastDiameter(), getLastMaterial());

        pipeManager.saveConnection(connection.getLoggerDeploymentId1(),connection.getLoggerDeploymentId2(),segments);
    }

    //save the last diameter type and pipe material as preferences, as ordinals under the keys of
    //the settings screen, where PipeSettings reads them for the next pipe
    private void savePreferences(Context context, PipeDiameter selectedDiameterType, PipeMaterial selectedMaterial) {
            // Stored as the enum ordinal, so reordering PipeDiameter or PipeMaterial constants
            // changes what an already saved value means.
            PreferenceHelper.setStringPref(
                    context,
                    "pipe_diameter",
                    Integer.toString(selectedDiameterType.ordinal()));

            PreferenceHelper.setStringPref(
                    context,
                    "pipe_material",
                    Integer.toString(selectedMaterial.ordinal()));
    }

    public void releaseListener() {
        listener = null;
    }

    //build new Segment with given diameter, material and length
    public Pipe buildSegment(PipeDiameter diameter, PipeMaterial material) {

        //use the existing pipe node of the deployment, otherwise create one
        PipeNode2 node1;
        // Reuses the deployment's stored pipe node when there is one; otherwise a new node is
        // created at the deployment's coordinate.
        if (startDeployment.getPipeNode() != null) {
            node1 = startDeployment.getPipeNode();
        } else {
            node1 = pipeManager.createNode(startDeployment.getCoord(), null);
        }

        PipeNode2 node2;
        if (endDeployment.getPipeNode() != null) {
            node2 = endDeployment.getPipeNode();
        } else {
            node2 = pipeManager.createNode(endDeployment.getCoord(), null);
        }

        // Refreshes both nodes through the database DAO; the casts require the nodes to be
        // PipeNode instances.
        SelectionModel.getDatabaseManager().getDb().getPipeNodeDao().refresh((PipeNode) node1);
        SelectionModel.getDatabaseManager().getDb().getPipeNodeDao().refresh((PipeNode) node2);

        Pipe<Date> segment = pipeManager.createSegment(node1, node2, null);
        segment.setDiameter(diameter);
        segment.setMaterial(material);

        // The length is the distance between the two node coordinates, which must be GeoPoint
        // instances for the cast.
        segment.setPipeLength(GeoCalculator.distance((GeoPoint) node1.getCoord(), (GeoPoint) node2.getCoord()));

        //also calculate and save the sound velocity
        segment.setSoundVelocity(PipeSoundVelocity.calcSoundVelocity(segment.getMaterial(),
                Double.valueOf(segment.getDiameterMm())));

        return segment;
    }

    //recalculates segments length and sound velocity
    public void recalculateLengths() {
        // getSegmentLength returns a positive stored length unchanged, so only segments without
        // one get the coordinate distance; sound velocity is recomputed for every segment from its
        // material and diameter.
        for (int i = 0; i < segments.size(); i++) {
            //save actual length
            segments.get(i).setPipeLength(getSegmentLength(i));
            //also calculate and save the sound velocity
            segments.get(i).setSoundVelocity(PipeSoundVelocity.calcSoundVelocity(segments.get(i).getMaterial(),
                    Double.valueOf(segments.get(i).getDiameterMm())));
        }
    }

    //returns the length of the neighbor [left,right] segments of the selected node
    public Double[] getNeighbourLengths() {
        // Returns [left, right] with null for a missing side. Example: the first node gives [null,
        // length of segment 0].
        if (selectedNodeIndex != null) {
            Double[] destances = new Double[2];
            destances[0] = getSegmentLength(previousIndex(selectedNodeIndex));
            destances[1] = getSegmentLength(nextIndex(selectedNodeIndex));
            return destances;
        } else {
            return null;
        }
    }

    /**
     * A positive stored length wins; zero or negative falls back to the distance between the
     * segment's node coordinates. A null index gives null.
     */
    private Double getSegmentLength(Integer selectedSegmentIndex) {
        if (selectedSegmentIndex != null) {
            Pipe segment = segments.get(selectedSegmentIndex);
            if (segment.getPipeLength() > 0) {
                return segment.getPipeLength();
            } else {
                return GeoCalculator.distance((GeoPoint) segment.getNode1().getCoord(),
                        (GeoPoint) segment.getNode2().getCoord());
            }
        }
        return null;
    }

    /**
     * Sums getSegmentLength over all segments, so a stored positive length counts as is and other
     * segments count by their coordinate distance.
     */
    public Double getTotalLength() {
        double totalLength = 0d;
        for (int i = 0; i < segments.size(); i++) {
            totalLength += getSegmentLength(i);
        }
        return totalLength;
    }

    /**
     * Calculates a new GeoCoord in the middle from coord1 and coord2
     */
    private GeoCoord midpoint(LatLong coord1, LatLong coord2) {
        // A plain average of latitudes and of longitudes; the scaling by 10000 cancels out.
        // Example: 52.0 and 52.2 give (520000 + 522000) / 20000 = 52.1.
        double lat = ((coord1.latitude * 10000) + (coord2.latitude * 10000)) / 20000;
        double lon = ((coord1.longitude * 10000) + (coord2.longitude * 10000)) / 20000;
        return new GeoCoord(lat, lon);
    }

    public Integer getSegmentCount() {
        return segments.size();
    }

    /**
     * Refreshes both deployments through the DAO; the casts require them to be LoggerDeployment
     * instances.
     */
    private void loadDeployments() {
        this.startDeployment = connection.getLoggerDeployment1();
        SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().refresh((LoggerDeployment) startDeployment);

        this.endDeployment = connection.getLoggerDeployment2();
        SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().refresh((LoggerDeployment) endDeployment);
    }
}
