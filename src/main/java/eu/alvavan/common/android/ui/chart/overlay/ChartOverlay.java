package eu.alvavan.common.android.ui.chart.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;

/**
 * Interface for implementing chart overlay components. An overlay can be used to display
 * additional informative elements which do not belong to the chart itself.
 */
public interface ChartOverlay {

  /**
   * Draws the overlay to the specified canvas.
   *
   * @param canvas Canvas to use for drawing.
   * @param chart Chart to which the overlay is bound.
   */
  void draw(Canvas canvas, AbstractChart chart);

  /**
   * Triggered if a touch event occurs on the chart view.
   *
   * @param event MotionEvent which caused the call.
   * @param chartView View on which the event occurred.
   */
  void onTouch(MotionEvent event, View chartView);
}
