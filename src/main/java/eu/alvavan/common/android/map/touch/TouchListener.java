package eu.alvavan.common.android.map.touch;

import android.view.MotionEvent;

import org.mapsforge.map.android.view.MapView;

/**
 * Listener for touch events
 */
public interface TouchListener {

    /**
     * When user touches the map
     *
     * @param event touch event
     * @param view  reference to map view object
     */
    void onSingleTap(MotionEvent event, MapView view);

    /**
     * When user long-touches the map
     *
     * @param event touch event
     * @param view  reference to map view object
     */
    void onLongPress(MotionEvent event, MapView view);

    /**
     * When user double touch the map
     *
     * @param event touch event
     * @param view  reference to map view object
     */
    void onDoubleTap(MotionEvent event, MapView view);

    /**
     * When user scrolling the map ends
     *
     * @param event touch event
     * @param map   reference to map view object
     */
    void onScrollEnd(MotionEvent event, MapView map);

    /**
     * Called from afterTouch for each event that passes while no scroll is pending, not only for
     * the final lift of a finger.
     */
    void onTouchUp(MotionEvent event, MapView mapView);

}
