package eu.alvavan.common.android.ui.chart.view;

import android.graphics.Rect;

/**
 * A chart that tells where its plot area lies on the screen, so overlays can map chart values to
 * pixels.
 */
public interface PlotRectProvider {

  /**
   * The plot area in pixels, as of the chart's last draw.
   */
  Rect getPlotRect();
}
