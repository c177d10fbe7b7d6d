/*
 * STAND-IN for the AChartEngine charting library (org.achartengine), which no registry serves: a
 * plain replacement written from this project's callers, not the library. It holds the data and the
 * renderer settings, computes the ranges and the value-to-pixel mapping, and draws plain axes and
 * lines; nothing more.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A chart that draws itself into a rectangle of a canvas.
 */
public abstract class AbstractChart {

  /**
   * Draws the chart into the rectangle at (x, y) of the given size; paint gives the axis colour
   * and the text size the margins are measured in.
   */
  public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
