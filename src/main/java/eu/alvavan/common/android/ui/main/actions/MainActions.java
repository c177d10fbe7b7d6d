/*
 * Holds no state. The private constructor prevents instances, so the class only serves as a
 * namespace for the Listener callback the main activity implements.
 */
package eu.alvavan.common.android.ui.main.actions;

import eu.alvavan.common.android.model.db.PipeSegment;

import java.util.List;

/**
 * The main screen's actions on the measurements shown.
 */
public final class MainActions {

    private MainActions() {
    }

    /**
     * Implemented by the main screen's activity.
     */
    public interface Listener {
        /**
         * Called with the pipe segments loaded for the map.
         */
        void onPipeSegmentsLoaded(List<PipeSegment> pipeSegments);
    }
}
