/*
 * Runs a two-stage pipe editor for one correlation. In the drawing stage, a PipeControlsFragment
 * steers node selection and insertion while the map shows the pipe. In the data stage, a
 * PipeDataInputFragment edits diameter, material and length one segment at a time. The PipeEditor,
 * built from the correlation id, holds the nodes, the selected node or segment and the lengths;
 * fragment callbacks change it, then redraw the map through searchCommlink and refresh the length
 * display. Leaving saves the editor and starts a recalculation through the CorrelationCalculator,
 * and an error reported from that recalculation can restart the app.
 */
package eu.alvavan.common.android.ui.pipe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.ui.correlation.calculation.CorrelationCalculator;
import eu.alvavan.common.android.ui.dialogs.TutorialDialog;
import eu.alvavan.common.android.ui.gps.MapFragment;
import eu.alvavan.common.android.ui.pipe2.NodePosition;
import eu.alvavan.common.android.ui.pipe2.PipeControlsFragment;
import eu.alvavan.common.android.ui.pipe2.PipeDataInputFragment;
import eu.alvavan.common.android.ui.pipeeditor.PipeEditor;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;

/**
 * Activity of the pipe wizard: drawing a pipe on the map and entering the
 * data of its segments.
 * 
 */
public class PipeWizardActivity extends BaseActivity implements TutorialDialog.TutorialListener,
        CorrelationCalculator.CalculationCallback, MapFragment.MapInteractionListener,
        PipeControlsFragment.PipeControlsListener, PipeDataInputFragment.DataInputListener, PipeEditor.PipeEditorListener {

    /**
     * Read from the launching intent's extras and stays 0 when there are none. It is replaced by
     * the selected correlation's id when the result intent is built.
     */
    protected int correlationId;
    protected String correlationName;

    protected CorrelationCalculator correlationController;
    protected PipeEditor pipeModel;
    private PipeControlsFragment drawingFragment;
    private MapFragment mapFragment;
    private PipeDataInputFragment dataFragment;
    private FragmentManager fragmentManager3 = getSupportFragmentManager();
    /**
     * Last position reported by onNodeTypeChanged. NO_NODE keeps scheduleNodeUpdate from animating
     * or highlighting.
     */
    private NodePosition nodeSelection;
    /**
     * Set by any down, move or up touch on the map and cleared when the node type changes.
     * updateMapCenter moves the selected node to the screen center only while this is true.
     */
    private boolean mapTouched = false;
    private static int refreshDelayMs = 1000;
    /**
     * Holds the length from the data fragment's button while the segment_length message is open.
     * onFinished applies it, and both outcomes clear it.
     */
    private Integer segmentLength;
    /**
     * Becomes true the first time the data fragment is shown. From then on, the introductory
     * pipe_drawing and pipe_data messages are no longer shown.
     */
    private boolean dataFragmentShown = false;
    /**
     * Node index selected when the drawing stage becomes ready; its coordinate also centers the
     * map when the map is created.
     */
    private static Integer defaultPipeId = 0;
    protected boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UiResources.LayoutIds.activity_pipe_wizard);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.correlationId = bundle.getInt("correlationId");
            this.correlationName = bundle.getString("correlationName");
            if (correlationName == null || correlationName.isEmpty()) {
                setActionBarTitle(getResources().getString(UiResources.StringIds.Pipe_Wizard));
            } else {
                setActionBarTitle(correlationName);
            }
        }
        // The calculator and the editor must exist before showDrawingFragment, which reads the
        // connection's logger ids for the end node labels. initPipeModel in turn needs the
        // correlationId read from the extras.
        correlationController = new CorrelationCalculator(this, this);
        initPipeModel();
        showDrawingFragment();
    }

    @Override
    protected void onDestroy() {
        correlationController.release();
        pipeModel.releaseListener();
        correlationController = null;
        pipeModel = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button takes the same path as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In the data stage, back saves the current segment and returns to drawing. Otherwise the
        // leave_pipewizard message decides, in onFinished or onSkipped, what happens next.
        if (dataFragment != null && dataFragment.isVisible()) {
            resetAndShowDrawing();
        } else {
            showProgressMessage("leave_pipewizard");
        }
    }

    @Override
    public void onFinished(String source) {
        super.onFinished(source);
        // Dispatches on the key passed to showProgressMessage or showProgress. segment_length
        // applies the pending length, leave_pipewizard saves and recalculates, and calc_failed
        // restarts the app.
        switch (source) {
        case "segment_length":
            if (dataFragment != null && dataFragment.isVisible()) {
                dataFragment.handleButtonClick(segmentLength);
                segmentLength = null;
            }
            break;
        case "leave_pipewizard":
            finished = true;
            finishWithCorrelation();
            break;
        case "calc_failed":
            restartApp();
            break;
        }
    }

    @Override
    public void onSkipped(String source) {
        super.onSkipped(source);
        switch (source) {
        case "segment_length":
            segmentLength = null;
            break;
        case "leave_pipewizard":
            buildResultIntent();
            break;
        }
    }

    /**
     * Build the result intent to attach it on parent activity call.
     * 
     */
    protected Intent buildResultIntent() {
        Intent resultIntent = new Intent();
        // The controller's selected correlation id takes precedence over the one received in the
        // extras and is also written back into correlationId.
        if (correlationController.getSelectedCorrelation() != null) {
            correlationId = correlationController.getSelectedCorrelation().getId();
        }
        resultIntent.putExtra("correlationId", correlationId);
        resultIntent.putExtra("showDetailsFragment", true);
        if (correlationName != null) {
            resultIntent.putExtra("correlationName", correlationName);
        }
        return resultIntent;
    }

    /**
     * Restart the application.
     * 
     */
    private void restartApp() {
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                getBaseContext().getPackageName());
        if (mStartActivity != null) {
            // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task and
            // discards the current back stack. This activity finishes only when a launch intent
            // was found.
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mStartActivity);
            finish();
        }
    }

    private void initPipeModel() {
        // The editor is built for correlationId, so this must run after the extras are read. A
        // correlation without a pipe gets fresh segments; otherwise reset is called on the
        // existing pipe.
        pipeModel = new PipeEditor(correlationId, this).setListener(this);
        if (pipeModel.getPipeType() == LeakCalculationResult.NO_PIPE) {
            pipeModel.initSegments(true);
        } else {
            pipeModel.reset();
        }
    }

    public void searchCommlink() {
        mapFragment.getMapController().clearPending();
        List<PipeNode2> nodes = pipeModel.getNodes();

        // draw the lines between the nodes first, highlighting the selected segment
        LatLong p1, p2;
        boolean highlightLine;
        for (int i = 0; i < nodes.size() - 1; i++) {
            p1 = new LatLong(nodes.get(i).getLat(), nodes.get(i).getLon());
            p2 = new LatLong(nodes.get(i + 1).getLat(), nodes.get(i + 1).getLon());
            // Integer.equals returns false for a null selected index, so nothing is highlighted
            // while no segment is selected.
            highlightLine = (Integer.valueOf(i).equals(pipeModel.getSelectedSegmentIndex()));
            mapFragment.getMapController().addPipeSegment(p1, p2, highlightLine);
        }

        // draw points and popups
        for (int i = 0; i < nodes.size(); i++) {
            MapElement anchorType;
            String subtitle = null;
            int resource;
            if (i == 0) {
                resource = getNodeValue(NodePosition.LEFT_NODE);
                anchorType = getNodeType(NodePosition.LEFT_NODE);
                subtitle = getNodeLabel(NodePosition.LEFT_NODE);
            } else if (i == nodes.size() - 1) {
                resource = getNodeValue(NodePosition.RIGHT_NODE);
                anchorType = getNodeType(NodePosition.RIGHT_NODE);
                subtitle = getNodeLabel(NodePosition.RIGHT_NODE);
            } else {
                anchorType = MapElement.POINTS;
                resource = MapStorage.getMarkerResource(anchorType);
            }

            mapFragment.getMapController().addDeviceOverlay(anchorType,
                    new LatLong(nodes.get(i).getLat(), nodes.get(i).getLon()), subtitle, resource);
        }
        mapFragment.getMapController().restorePending();
    }

    /**
     * This initiates the process of a node selection. The node is highlighted
     * after a short delay.
     */
    private void scheduleNodeUpdate() {
        // Both fragments must exist. The buttons are disabled at once and re-enabled only by the
        // delayed task. That task runs only when a node position is chosen and a node is selected:
        // the map first animates to that node, and after 600 ms the pipe is redrawn and the node
        // highlighted.
        if (mapFragment != null && drawingFragment != null) {
            drawingFragment.showNodeState(nodeSelection,
                    pipeModel.getLeftNodeType(pipeModel.getSelectedNodeIndex()),
                    pipeModel.getRightNodeType(pipeModel.getSelectedNodeIndex()));
            drawingFragment.disableButtons();
            if (nodeSelection != NodePosition.NO_NODE && pipeModel.getSelectedNodeIndex() != null) {
                mapFragment.animateToPosition(new LatLong(pipeModel.getSelectedNodeCoord().getLat(),
                        pipeModel.getSelectedNodeCoord().getLon()));
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run off the UI thread, so the view work is posted with
                        // runOnUiThread.
                        PipeWizardActivity.this.runOnUiThread(() -> {
                            runHighlightNode();
                        });
                    }

                    private void runHighlightNode() {
                        searchCommlink();
                        drawingFragment.highlightNode(NodePosition.INTERMEDIATE_NODE);
                        drawingFragment.enableButtons();
                    }
                }, 600);
            }
        }
    }

    /**
     * Add a node near to existing node.
     */
    private void applyDrawingMode(boolean before) {
        // The panned position is applied to the selected node first, so the new neighbour is
        // inserted relative to where the user placed it. A true argument calls addNodeAfter and
        // false calls addNodeBefore.
        updateMapCenter();
        if (before) {
            pipeModel.addNodeAfter();
        } else {
            pipeModel.addNodeBefore();
        }
    }

    /**
     * Deletes a node from the pipe.
     */
    private void clearPipeSelection() {
        pipeModel.deleteNode();
    }

    /**
     * Updates the map center in the pipe model from the center of the drawing
     * fragment, if the map was touched.
     */
    private void updateMapCenter() {
        // The drawing fragment's center pixel is converted by the map fragment into a coordinate,
        // which the editor takes as the new node coordinate.
        if (mapTouched) {
            int centerX, centerY;
            centerX = drawingFragment.getCenterX();
            centerY = drawingFragment.getCenterY();
            LatLong centerLatLong = mapFragment.pixelToLatLong(centerX, centerY);
            pipeModel.updateNodeCoord(new GeoCoord(centerLatLong.latitude, centerLatLong.longitude));
        }
    }

    /**
     * Step node selection forward or backwards.
     * 
     * @param forward
     *            steps towards right if true, left if false.
     */
    private void setPipeMode(boolean forward) {
        pipeModel.stepSelection(forward);
    }

    private void stepSegment(boolean forward) {
        // Saving first keeps the edits of the segment being left. Unboxing assumes a segment is
        // selected, which onDataReady sets to 0. An index outside the editor's range is ignored.
        // Reaching the last index, for example index 2 of 3 segments, shows the save button.
        saveDataFragmentValues();
        Integer index;
        if (forward) {
            index = pipeModel.getSelectedSegmentIndex() + 1;
        } else {
            index = pipeModel.getSelectedSegmentIndex() - 1;
        }
        if(pipeModel.isValidSegmentIndex(index)){
            pipeModel.selectSegment(index);
            dataFragment.updateNavigationButtons(pipeModel.getSegmentCount(), pipeModel.getSelectedSegmentIndex());
            mapFragment.animateToPosition(new LatLong(pipeModel.getSelectedSegmentCoord().getLat(), pipeModel.getSelectedSegmentCoord().getLon()));
            dataFragment.showPipe(pipeModel.getSelectedSegment());
            if (index == pipeModel.getSegmentCount() - 1) {
                dataFragment.showSaveButton();
            }
        }
    }

    public void saveDataFragmentValues() {
        // Copies diameter, material and length from the data fragment into the selected segment.
        // It does nothing when no segment is selected or the fragment is hidden.
        if (pipeModel.getSelectedSegmentIndex() != null && dataFragment.isVisible()) {
            pipeModel.updateSegment(dataFragment.getSelectedDiameter(),
                    dataFragment.getSelectedMaterial(), dataFragment.getLength());
        }
    }

    private void finishWithCorrelation() {
        // The order matters: fragment values go into the editor, the editor is saved, and only
        // then does the recalculation start. Its outcome comes back through onResult or onError.
        saveDataFragmentValues();
        pipeModel.save(this);
        correlationController.startRecalculation(correlationId);
    }

    @Override
    public void onWizardReady() {
        // Selects the default node and refreshes the lengths; the map fragment is created only on
        // the first call.
        pipeModel.selectNode(defaultPipeId);
        updateDataFragment();
        if (mapFragment == null) {
            initMapFragment();
        }
    }

    @Override
    public void onLayoutReady() {
        pipeModel.selectNode(defaultPipeId);
        if (mapFragment != null) {
            mapFragment.zoomToFit();
        }
    }

    @Override
    public void addNode(boolean addAfter) {
        applyDrawingMode(addAfter);
        updateDataFragment();
    }

    @Override
    public void onDeleteNode() {
        clearPipeSelection();
        updateDataFragment();
    }

    @Override
    public void onMoveRight() {
        setPipeMode(true);
        updateDataFragment();
    }

    @Override
    public void onMoveLeft() {
        setPipeMode(false);
        updateDataFragment();
    }

    private void updateDataFragment() {
        // Refreshes the drawing fragment's length display with the lengths to the selected node's
        // neighbours and the pipe total. Both are shown only when both are available.
        drawingFragment.clearLengths();
        Double[] lengths = pipeModel.getNeighbourLengths();
        Double total = pipeModel.getTotalLength();
        if (total != null && lengths != null) {
            drawingFragment.showLengths(lengths, total);
        }
    }

    @Override
    public void onNodeTypeChanged(NodePosition nodePosition) {
        // A new node position clears the touch flag, so the newly selected node is not moved to
        // the map center until the map is touched again.
        mapTouched = false;
        nodeSelection = nodePosition;
        scheduleNodeUpdate();
    }

    @Override
    public void onSavePipe() {
        // Captures the last panned position, recalculates the lengths and clears the node
        // selection. The data fragment replaces the controls only after refreshDelayMs, on the UI
        // thread.
        updateMapCenter();
        pipeModel.recalculateLengths();
        pipeModel.selectNode((Integer) null);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PipeWizardActivity.this.runOnUiThread(() -> {
                    runInitDataFragment();
                });
            }

            private void runInitDataFragment() {
                initDataFragment();
            }
        }, refreshDelayMs);
    }

    public void resetAndShowDrawing() {
        // Saves the edited segment and clears the segment selection. After refreshDelayMs, the
        // reused drawing fragment is shown on the UI thread.
        saveDataFragmentValues();
        pipeModel.selectSegment(null);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PipeWizardActivity.this.runOnUiThread(() -> {
                    runShowDrawingFragment();
                });
            }

            private void runShowDrawingFragment() {
                showDrawingFragment();
            }
        }, refreshDelayMs);
    }

    @Override
    public void onDataReady() {
        // The data stage always starts at the first segment. With a single segment the save button
        // is shown at once, because stepSegment shows it only after a step.
        pipeModel.selectSegment(0);
        dataFragment.showPipe(pipeModel.getSelectedSegment());
        dataFragment.updateNavigationButtons(pipeModel.getSegmentCount(), pipeModel.getSelectedSegmentIndex());
        if (pipeModel.getSegmentCount() == 1) {
            dataFragment.showSaveButton();
        }
    }

    @Override
    public void onNextPipe() {
        stepSegment(true);
    }

    @Override
    public void onPreviousPipe() {
        stepSegment(false);
    }

    @Override
    public void onButtonClicked(Integer length) {
        // The length waits in segmentLength until the segment_length message is finished or
        // skipped.
        segmentLength = length;
        showProgressMessage("segment_length");
    }

    @Override
    public void onSegmentsChanged() {
        searchCommlink();
    }

    @Override
    public void onSaveMixedPipe() {
        finished = true;
        finishWithCorrelation();
    }

    /*
     * Correlation callback
     */
    @Override
    public void onResult(LeakCalculationResult r, int correlationId) {
    }

    @Override
    public void onError(LeakCalculationResult r, String message) {
        // The message is shown under calc_failed; finishing it in onFinished restarts the app.
        showProgress("calc_failed", message);
    }

    private void showDrawingFragment() {
        // The drawing fragment is created once and reused. The end node labels and markers are set
        // again on every show, before it replaces the container.
        if (drawingFragment == null) {
            drawingFragment = new PipeControlsFragment();
        }
        drawingFragment.setLeftNode(getNodeLabel(NodePosition.LEFT_NODE),
                getNodeValue(NodePosition.LEFT_NODE));
        drawingFragment.setRightNode(getNodeLabel(NodePosition.RIGHT_NODE),
                getNodeValue(NodePosition.RIGHT_NODE));
        FragmentTransaction fragmentTransaction = fragmentManager3.beginTransaction();
        fragmentTransaction.replace(UiResources.UiIds.pipewizard_fragment_container,
                drawingFragment);
        fragmentTransaction.commit();
        if (!dataFragmentShown) {
            showProgressMessage("pipe_drawing");
        }
    }

    /**
     * Get the label of the node by node position in pipe.
     *
     * @param n the node position
     * @return the logger serial number of the node, or an empty string
     */
    protected String getNodeLabel(NodePosition n) {
        // The left and right ends map to the connection's first and second logger deployment; any
        // other position gets an empty label.
        switch (n) {
        case LEFT_NODE:
            return getLoggerSerialNo(pipeModel.getConnection().getLoggerDeploymentId1());
        case RIGHT_NODE:
            return getLoggerSerialNo(pipeModel.getConnection().getLoggerDeploymentId2());
        default:
            return "";
        }
    }

    /**
     * Get the marker resource of the node by node position.
     */
    protected int getNodeValue(NodePosition n) {
        // Marker resource for an end node, derived from its deployment's leak score and sound
        // signal; any other position returns 0.
        switch (n) {
        case LEFT_NODE:
            return calculateDeploymentValue(pipeModel.getConnection().getLoggerDeploymentId1());
        case RIGHT_NODE:
            return calculateDeploymentValue(pipeModel.getConnection().getLoggerDeploymentId2());
        default:
            return 0;
        }
    }

    /**
     * Get the map element by node position.
     */
    protected MapElement getNodeType(NodePosition n) {
        switch (n) {
        case LEFT_NODE:
            return MapElement.LOGGER;
        case RIGHT_NODE:
            return MapElement.LOGGER;
        default:
            return null;
        }
    }

    private String getLoggerSerialNo(int deploymentId) {
        // The logger is refreshed from the database before its serial number is read. An unknown
        // deployment id yields an empty label.
        LoggerDeployment2 deployment = (LoggerDeployment2) SelectionModel.getInstance()
                .getLoggerDeploymentRepository().findDeploymentById(deploymentId);
        if (deployment != null) {
            Logger2 logger = (Logger2) deployment.getDevice();
            SelectionModel.getDatabaseManager().getDb().getLoggerDao().refresh((Logger) logger);
            return String.valueOf(logger.getSerialNo());
        }
        return "";
    }

    private Integer calculateDeploymentValue(int dep) {
        return MapStorage.getDotMarkerResource(this, AppSettings.getLeakScore(dep),
                AppSettings.hasSoundSignalById(dep), 1.0d);
    }

    private void initMapFragment() {
        RelativeLayout mapContainer = (RelativeLayout) findViewById(
                UiResources.UiIds.pipewizard_map_container);
        RelativeLayout.LayoutParams mapParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin reserves the height of the drawing controls for them, so they do not
        // cover the map.
        mapParams.setMargins(0, 0, 0, (int) getResources()
                .getDimension(UiResources.DimenIds.pipe_drawing_controls_height));
        mapContainer.setLayoutParams(mapParams);

        if (getIntent() != null) {
            // The map starts centered on the default node's coordinate, at the zoom given by the
            // startingZoomLvl extra or 19 when that extra is absent.
            mapFragment = MapFragment.newInstance(
                    pipeModel.getNodeCoord(defaultPipeId).getLat(),
                    pipeModel.getNodeCoord(defaultPipeId).getLon(),
                    getIntent().getByteExtra("startingZoomLvl", (byte) 19));
        } else {
            mapFragment = new MapFragment();
        }
        FragmentTransaction fragmentTransaction2 = fragmentManager3.beginTransaction();
        fragmentTransaction2.replace(UiResources.UiIds.pipewizard_map_container, mapFragment);
        fragmentTransaction2.commit();
    }

    private void initDataFragment() {
        // A new data fragment is created each time the data stage is entered, and the map margin
        // is applied again as in initMapFragment.
        dataFragment = new PipeDataInputFragment();
        FragmentTransaction fragmentTransaction = fragmentManager3.beginTransaction();
        fragmentTransaction.replace(UiResources.UiIds.pipewizard_fragment_container, dataFragment);
        fragmentTransaction.commit();

        RelativeLayout mapContainer = (RelativeLayout) findViewById(
                UiResources.UiIds.pipewizard_map_container);
        RelativeLayout.LayoutParams mapParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mapParams.setMargins(0, 0, 0, (int) getResources()
                .getDimension(UiResources.DimenIds.pipe_drawing_controls_height));
        mapContainer.setLayoutParams(mapParams);
        if (!dataFragmentShown) {
            showProgressMessage("pipe_data");
        }
        dataFragmentShown = true;
    }

    @Override
    public void onMapTouch(MotionEvent event, MapView mapView) {
        int eventCode = event.getAction();
        // Down, move and up are all treated as panning: the pipe is redrawn, the selected node
        // follows the screen center and the lengths are refreshed.
        if (eventCode == MotionEvent.ACTION_DOWN || eventCode == MotionEvent.ACTION_MOVE
                || eventCode == MotionEvent.ACTION_UP) {
            mapTouched = true;
            searchCommlink();
            updateMapCenter();
            updateDataFragment();
        }
    }

}
