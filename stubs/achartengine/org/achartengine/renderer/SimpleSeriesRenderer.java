/*
 * STAND-IN for the AChartEngine charting library (org.achartengine), which no registry serves: a
 * plain replacement written from this project's callers, not the library. It holds the data and the
 * renderer settings, computes the ranges and the value-to-pixel mapping, and draws plain axes and
 * lines; nothing more.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * How one series is drawn: its colour (blue unless set).
 */
public class SimpleSeriesRenderer {

  private int color = Color.BLUE;

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }
}
