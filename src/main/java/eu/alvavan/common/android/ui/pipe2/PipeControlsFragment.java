/*
 * Draws the current node of a pipe and its two neighbours as a small graph, shows segment and
 * total lengths, and turns button presses into calls on the hosting activity, which must implement
 * PipeControlsListener. setLeftNode and setRightNode must be called before the view is built,
 * because their images are applied while views are bound. After that the display is driven through
 * showNodeState, then highlightNode, plus showLengths and clearLengths. Each edit button's state
 * is held in two properties that change together: its clickability and its alpha, where 1 means
 * enabled, 0.34 means dimmed and disabled, and 0 means hidden. disableButtons and enableButtons
 * use that alpha to pause input and later restore it without redrawing the graph.
 */
package eu.alvavan.common.android.ui.pipe2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.units.UnitFormatter;

public class PipeControlsFragment
        extends BaseFragment
        implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach. Every click and onActivityCreated call through it,
     * so those calls must happen while the fragment is attached.
     */
    private PipeControlsListener listener;
    private ImageView rightNodeGraph;
    private ImageView leftNodeGraph;
    private ImageView middleNodeGraph;
    private View leftPipeGraph;
    private View rightPipeGraph;
    private ImageView centerRingImage;
    private ImageView centerNodeImage;
    private ImageView redCenterImage;
    private ImageView blueCenterImage;
    private ImageButton addNodeAfterButton;
    private ImageButton addNodeBeforeButton;
    private ImageButton deleteNodeButton;
    private ImageButton moveRightButton;
    private ImageButton moveLeftButton;
    private TextView rightSegmentLengthLabel;
    private TextView leftSegmentLengthLabel;
    private RelativeLayout mapFrame;
    /**
     * End-node labels, written into the logger labels only when an intermediate node sits next to
     * an end node.
     */
    private String leftLabel;
    private String rightLabel;
    private TextView redLoggerLabel;
    private TextView blueLoggerLabel;
    private TextView pipeLengthLabel;
    /**
     * Drawable resource ids for the two end nodes. They are boxed, so bindViews throws a
     * NullPointerException when unboxing them unless setLeftNode and setRightNode ran first.
     */
    private Integer leftNodeRes;
    private Integer rightNodeRes;

    public PipeControlsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pipe_controls_wizard, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tells the host the controls exist. The views are already bound here, because
        // onCreateView runs before onActivityCreated.
        listener.onWizardReady();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PipeControlsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // The save button and all five edit buttons are handled here. Ids not listed below do
        // nothing.
        int id = view.getId();
        if(id == R.id.bSavePipe) {
            listener.onSavePipe();
        } else if(id == R.id.bAddNodeAfter) {
            // The add flag is true for the after button and false for the before button.
            listener.addNode(true);
        } else if(id == R.id.bAddNodeBefore) {
            listener.addNode(false);
        } else if(id == R.id.bDeleteNode) {
            listener.onDeleteNode();
        } else if(id == R.id.bRightNode) {
            listener.onMoveRight();
        } else if(id == R.id.bLeftNode) {
            listener.onMoveLeft();
        }
    }

    /**
     * Looks up every view the other methods use and registers this fragment as the click listener
     * for the six buttons.
     */
    private void bindViews(View view) {

        mapFrame = (RelativeLayout) view.findViewById(R.id.mapFrameWizard);
        blueCenterImage = (ImageView) view.findViewById(R.id.ivEditCenterBlue);
        redCenterImage = (ImageView) view.findViewById(R.id.ivEditCenterRed);
        centerNodeImage = (ImageView) view.findViewById(R.id.ivEditCenterNode);
        centerRingImage = (ImageView) view.findViewById(R.id.ivEditCenterRing);
        leftNodeGraph = (ImageView) view.findViewById(R.id.ivGraphNodeLeft);
        rightNodeGraph = (ImageView) view.findViewById(R.id.ivGraphNodeRight);
        middleNodeGraph = (ImageView) view.findViewById(R.id.ivGraphNodeMiddle);

        leftPipeGraph = view.findViewById(R.id.ivGraphPipeLeft);
        rightPipeGraph = view.findViewById(R.id.ivGraphPipeRight);

        Button savePipeButton = (Button) view.findViewById(R.id.bSavePipe);
        addNodeAfterButton = (ImageButton) view.findViewById(R.id.bAddNodeAfter);
        addNodeBeforeButton = (ImageButton) view.findViewById(R.id.bAddNodeBefore);
        deleteNodeButton = (ImageButton) view.findViewById(R.id.bDeleteNode);

        moveRightButton = (ImageButton) view.findViewById(R.id.bRightNode);
        moveLeftButton = (ImageButton) view.findViewById(R.id.bLeftNode);

        rightSegmentLengthLabel = (TextView) view.findViewById(R.id.tvRightSegmentLength);
        leftSegmentLengthLabel = (TextView) view.findViewById(R.id.tvLeftSegmentLength);
        pipeLengthLabel = (TextView) view.findViewById(R.id.tvPipeLength);

        redLoggerLabel = (TextView) view.findViewById(R.id.tvRedLogger);
        blueLoggerLabel = (TextView) view.findViewById(R.id.tvBlueLogger);

        // The center overlays get the end-node images once, up front. showNodeState and
        // highlightNode only toggle their visibility afterwards.
        redCenterImage.setImageResource(leftNodeRes);
        blueCenterImage.setImageResource(rightNodeRes);

        savePipeButton.setOnClickListener(this);
        addNodeAfterButton.setOnClickListener(this);
        addNodeBeforeButton.setOnClickListener(this);
        deleteNodeButton.setOnClickListener(this);
        moveRightButton.setOnClickListener(this);
        moveLeftButton.setOnClickListener(this);
    }

    /**
     * Only stores the values. They are read when the view is bound and on later graph updates.
     */
    public void setLeftNode(String label, int imageRes) {
        leftLabel = label;
        leftNodeRes = imageRes;
    }

    public void setRightNode(String label, int imageRes) {
        rightLabel = label;
        rightNodeRes = imageRes;
    }

    /**
     * Shows the center overlay for the node kind and makes it blink. NO_NODE shows nothing.
     * showNodeState hides all three overlays, so this must be called after it to stay visible.
     */
    public void highlightNode(NodePosition node) {
        switch(node) {
            case LEFT_NODE:
                setNodeVisibility(redCenterImage, View.VISIBLE);
                break;
            case RIGHT_NODE:
                setNodeVisibility(blueCenterImage, View.VISIBLE);
                break;
            case INTERMEDIATE_NODE:
                setNodeVisibility(centerNodeImage, View.VISIBLE);
                break;
        }
    }

    /**
     * Index 0 is the left segment and index 1 the right one, so the array needs at least two
     * elements. A null entry leaves that label's earlier text in place, while the total is always
     * rewritten with a leading "=".
     */
    public void showLengths(Double[] nodeDistances, Double pipeLength) {

        String pipeLengthString = "=" + formatLength(pipeLength);
        pipeLengthLabel.setText(pipeLengthString);

        if(nodeDistances[0] != null) {
            leftSegmentLengthLabel.setText(formatLength(nodeDistances[0]));
        }

        if(nodeDistances[1] != null) {
            rightSegmentLengthLabel.setText(formatLength(nodeDistances[1]));
        }
    }

    private String formatLength(Double length) {
        return UnitFormatter.getInstance().formatDistance(length);
    }

    /**
     * Empties all three labels, including any that showLengths skipped for null entries.
     */
    public void clearLengths() {
        pipeLengthLabel.setText("");
        leftSegmentLengthLabel.setText("");
        rightSegmentLengthLabel.setText("");
    }

    /**
     * Clears the highlight state, shows the ring for any real node and hides it for NO_NODE, then
     * redraws the neighbour graph and button states.
     */
    public void showNodeState(NodePosition current, NodePosition left, NodePosition right) {

        // Reset images
        redCenterImage.setVisibility(View.INVISIBLE);
        blueCenterImage.setVisibility(View.INVISIBLE);
        centerNodeImage.setVisibility(View.INVISIBLE);

        switch(current) {
            case LEFT_NODE:
                centerRingImage.setVisibility(View.VISIBLE);
                break;
            case RIGHT_NODE:
                centerRingImage.setVisibility(View.VISIBLE);
                break;
            case INTERMEDIATE_NODE:
                centerRingImage.setVisibility(View.VISIBLE);
                break;
            case NO_NODE:
                centerRingImage.setVisibility(View.INVISIBLE);
                break;
        }

        updateNodeGraphics(current, left, right);
    }

    /**
     * A null neighbour marks the side where the pipe ends. For an end node, the current node's end
     * image is drawn in the middle slot, a plain node is drawn on the open side, and the empty
     * side gets no node or pipe.
     */
    private void updateNodeGraphics(NodePosition current, NodePosition leftNode,NodePosition rightNode) {

        Context ctx = getActivity();
        switch(current) {
            case LEFT_NODE:
            // LEFT_NODE falls through to share this branch. The middle image is then chosen by
            // comparing current with LEFT_NODE.
            case RIGHT_NODE:
                // Nothing lies to the left, so adding before, deleting and moving left are turned
                // off, while adding after and moving right stay on.
                if(leftNode == null) {
                    leftNodeGraph.setImageDrawable(null);
                    leftPipeGraph.setVisibility(View.INVISIBLE);
                    rightPipeGraph.setVisibility(View.VISIBLE);
                    middleNodeGraph.setImageResource(
                            current == NodePosition.LEFT_NODE ? leftNodeRes : rightNodeRes
                    );
                    rightNodeGraph.setImageDrawable(
                            ctx.getResources()
                                    .getDrawable(R.drawable.graph_node)
                    );
                    // Alpha 0 hides add-before completely instead of dimming it, and enableButtons
                    // will keep it off.
                    addNodeBeforeButton.setClickable(false);
                    addNodeBeforeButton.setAlpha(0f);
                    addNodeAfterButton.setClickable(true);
                    addNodeAfterButton.setAlpha(1f);

                    deleteNodeButton.setClickable(false);
                    deleteNodeButton.setAlpha(0.34f);

                    moveRightButton.setClickable(true);
                    moveRightButton.setAlpha(1f);
                    moveLeftButton.setClickable(false);
                    moveLeftButton.setAlpha(0.34f);
                }
                // This is checked independently of the left case. When both neighbours are null,
                // this block runs last, so its button states are the ones kept: add before and
                // move left on, add after and move right off.
                if(rightNode == null) {
                    rightNodeGraph.setImageDrawable(null);
                    rightPipeGraph.setVisibility(View.INVISIBLE);
                    leftPipeGraph.setVisibility(View.VISIBLE);
                    middleNodeGraph.setImageResource(
                            current == NodePosition.LEFT_NODE ? leftNodeRes : rightNodeRes
                    );
                    leftNodeGraph.setImageDrawable(
                            ctx.getResources()
                                    .getDrawable(R.drawable.graph_node)
                    );
                    addNodeBeforeButton.setClickable(true);
                    addNodeBeforeButton.setAlpha(1f);
                    addNodeAfterButton.setClickable(false);
                    addNodeAfterButton.setAlpha(0f);

                    deleteNodeButton.setClickable(false);
                    deleteNodeButton.setAlpha(0.34f);
                    moveRightButton.setClickable(false);
                    moveRightButton.setAlpha(0.34f);
                    moveLeftButton.setClickable(true);
                    moveLeftButton.setAlpha(1f);
                }
                break;
            // All three slots are reset to the plain node first, so a neighbour that showed an end
            // image on an earlier call loses it.
            case INTERMEDIATE_NODE:
                rightPipeGraph.setVisibility(View.VISIBLE);
                leftPipeGraph .setVisibility(View.VISIBLE);
                middleNodeGraph.setImageDrawable(
                        ctx.getResources()
                                .getDrawable(R.drawable.graph_node)
                );
                rightNodeGraph.setImageDrawable(
                        ctx.getResources()
                                .getDrawable(R.drawable.graph_node)
                );
                leftNodeGraph.setImageDrawable(
                        ctx.getResources()
                                .getDrawable(R.drawable.graph_node)
                );
                // Only a neighbour that is an end node replaces the plain image and writes its
                // label. Otherwise the label keeps whatever text it had before.
                if(leftNode == NodePosition.LEFT_NODE) {
                    leftNodeGraph.setImageResource(leftNodeRes);
                    redLoggerLabel.setText(leftLabel);
                }
                if(rightNode == NodePosition.RIGHT_NODE) {
                    rightNodeGraph.setImageResource(rightNodeRes);
                    blueLoggerLabel.setText(rightLabel);
                }
                // An intermediate node enables all five buttons, including delete, which neither
                // end case ever enables.
                addNodeBeforeButton.setClickable(true);
                addNodeBeforeButton.setAlpha(1f);
                addNodeAfterButton.setClickable(true);
                addNodeAfterButton.setAlpha(1f);

                deleteNodeButton.setClickable(true);
                deleteNodeButton.setAlpha(1f);
                moveRightButton.setClickable(true);
                moveRightButton.setAlpha(1f);
                moveLeftButton.setClickable(true);
                moveLeftButton.setAlpha(1f);
                break;
            // NO_NODE leaves the graph images and pipes as they were and dims all five buttons.
            case NO_NODE:
                addNodeBeforeButton.setClickable(false);
                addNodeBeforeButton.setAlpha(0.34f);
                addNodeAfterButton.setClickable(false);
                addNodeAfterButton.setAlpha(0.34f);

                deleteNodeButton.setClickable(false);
                deleteNodeButton.setAlpha(0.34f);
                moveRightButton.setClickable(false);
                moveRightButton.setAlpha(0.34f);
                moveLeftButton.setClickable(false);
                moveLeftButton.setAlpha(0.34f);
                break;
        }
    }

    /**
     * Changes clickability only, not alpha, so buttons look the same while disabled. enableButtons
     * turns back on only the buttons that updateNodeGraphics left fully shown (alpha 1).
     */
    public void disableButtons() {

        addNodeBeforeButton.setClickable(false);
        addNodeAfterButton.setClickable(false);
        deleteNodeButton.setClickable(false);
        moveRightButton.setClickable(false);
        moveLeftButton.setClickable(false);
    }

    /**
     * The exact comparison with 1f holds because every setAlpha in this class uses 1f, 0.34f or
     * 0f. A dimmed or hidden button therefore stays unclickable.
     */
    public void enableButtons() {

        addNodeBeforeButton.setClickable(addNodeBeforeButton.getAlpha() == 1f);
        addNodeAfterButton.setClickable(addNodeAfterButton.getAlpha() == 1f);
        deleteNodeButton.setClickable(deleteNodeButton.getAlpha() == 1f);
        moveRightButton.setClickable(moveRightButton.getAlpha() == 1f);
        moveLeftButton.setClickable(moveLeftButton.getAlpha() == 1f);
    }

    /**
     * Loads the marker_blink animation and starts it on the image whenever it is made visible.
     */
    private void setNodeVisibility(ImageView img, int visibility) {
        img.setVisibility(visibility);

        if(visibility == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.marker_blink);
            img.startAnimation(animation);
        }

        if(visibility == View.INVISIBLE) {
            img.setVisibility(visibility);
        }
    }

    /**
     * Returns the map frame's center in its parent's coordinates. getX is a float and the width is
     * halved by integer division, so x 10.5 with width 301 gives 10.5 + 150 = 160.5, truncated to
     * 160.
     */
    public int getCenterX() {
        return (int) (mapFrame.getX() + (mapFrame.getWidth() / 2));
    }

    public int getCenterY() {
        return (int) (mapFrame.getY() + (mapFrame.getHeight() / 2));
    }

    /**
     * Implemented by the hosting activity. onAttach throws a ClassCastException when the activity
     * does not implement it.
     */
    public interface PipeControlsListener {

        /**
         * Receives true from the add-after button and false from the add-before button.
         */
        void addNode(boolean rightNode);

        void onWizardReady();

        void onDeleteNode();

        void onMoveRight();

        void onMoveLeft();

        void onSavePipe();
    }
}
