/*
 * Adds no drawing of its own to the AChartEngine XYChart. It only exposes the inherited plotRect
 * field through PlotRectProvider.
 */
package eu.alvavan.common.android.ui.chart.plot;

import android.graphics.Rect;

import eu.alvavan.common.android.ui.chart.view.PlotRectProvider;

import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * XY line chart that reports the plot area it was last drawn in, for the overlays and the
 * {@link eu.alvavan.common.android.ui.filter.CoordinateMapper}.
 */
public class PlotChart extends XYChart implements PlotRectProvider {

  public PlotChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(dataset, renderer);
  }

  @Override
  public Rect getPlotRect() {
    // Returns the inherited field itself, as it stood after the most recent draw.
    return plotRect;
  }
}
