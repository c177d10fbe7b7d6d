/*
 * Map view whose touch events pass first through a ScaleGestureDetector and then, when no pinch is
 * under way, through a GestureDetector. One GestureHandler listens to both detectors and reports
 * gestures to the given TouchListener.
 */
package eu.alvavan.common.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import eu.alvavan.common.android.map.touch.GestureHandler;
import eu.alvavan.common.android.map.touch.TouchListener;

import org.mapsforge.map.android.view.MapView;

/**
 * {@link org.mapsforge.map.android.view.MapView} extension, that can
 * preview every touch event.
 */
public class TouchableMapView extends MapView {

    private final GestureDetector gestureDetector;

    private final ScaleGestureDetector scaleDetector;

    private final GestureHandler gestureHandler;

    /**
     * Constructor
     * @param context
     * @param listener ext. listener
     */
    public TouchableMapView(Context context, TouchListener listener) {
        super(context);

        this.gestureHandler = new GestureHandler(this).setListener(listener);
        this.gestureDetector = new GestureDetector(context, gestureHandler);
        this.scaleDetector = new ScaleGestureDetector(context, gestureHandler);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A view that is not clickable consumes nothing and skips afterTouch, so the listener
        // hears nothing.
        if (!isClickable()) {
            return false;
        }

        boolean success = this.scaleDetector.onTouchEvent(event);

        // During a pinch the gesture detector never sees the event, so no tap or scroll is
        // reported mid-scale and the scale detector's result is returned.
        if (!this.scaleDetector.isInProgress()) {
            success = this.gestureDetector.onTouchEvent(event);
        }

        // Runs for every event that gets this far, whatever the detectors returned.
        this.gestureHandler.afterTouch(event);

        return success;
    }

    @Override
    public void destroy() {
        super.destroy();

        this.gestureHandler.destroy();
    }

}
