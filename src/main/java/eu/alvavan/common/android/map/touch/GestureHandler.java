/*
 * Keeps mapsforge's default gesture handling by calling super in each override, then passes the
 * gesture and the MapView to an optional TouchListener. onScroll sets a flag that afterTouch
 * reads. TouchableMapView calls afterTouch after every event, and it reports either a scroll end
 * or a plain touch.
 */
package eu.alvavan.common.android.map.touch;

import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.mapsforge.map.android.input.TouchGestureHandler;
import org.mapsforge.map.android.view.MapView;

/**
 * Gesture handler of the map that forwards gestures to a {@link TouchListener}
 * together with a reference to the {@link MapView}.
 */
public class GestureHandler extends TouchGestureHandler {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private MapView mapView;

    /**
     * Set by onScroll and cleared by afterTouch within the same onTouchEvent call, so onScrollEnd
     * fires for each event that produced a scroll callback.
     */
    private boolean scrolled = false;

    private TouchListener listener;

    /**
     * Constructor
     * @param mapView {@link MapView}
     */
    public GestureHandler(MapView mapView) {
        super(mapView);
        this.mapView = mapView;
    }


    public GestureHandler setListener(TouchListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      super.onDoubleTapEvent(e);
      // onDoubleTapEvent also receives the move and up events of the second tap; filtering on
      // ACTION_DOWN reports each double tap once.
      if (listener != null && e.getActionMasked() == MotionEvent.ACTION_DOWN)
        listener.onDoubleTap(e, mapView);
      return true;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      scrolled = true;
      return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      boolean result = super.onSingleTapConfirmed(e);
      if (listener != null)
        listener.onSingleTap(e, mapView);
      return result;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        if (listener != null)
          listener.onLongPress(e, mapView);
    }

    /**
     * Every event without a scroll callback goes to onTouchUp, whatever its action.
     */
    public void afterTouch(MotionEvent event) {
      if (scrolled) {
        scrolled = false;
        if (listener != null)
          listener.onScrollEnd(event, mapView);
      }
      else {
        if (listener != null)
          listener.onTouchUp(event, mapView);
      }
    }

    @Override
    public void destroy() {
      super.destroy();
      // Dropping the listener stops any callbacks after destroy.
      listener = null;
    }

}
