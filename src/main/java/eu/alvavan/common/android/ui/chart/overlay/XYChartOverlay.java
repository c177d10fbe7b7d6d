/*
 * Base for XY chart overlays: draw stores the chart cast to XYChart, and the helpers then map data
 * values to pixels inside its plot rectangle, so subclasses must call super.draw before converting
 * coordinates.
 */
package eu.alvavan.common.android.ui.chart.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;

import eu.alvavan.common.android.ui.chart.view.PlotRectProvider;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;

/**
 * Base class for overlays for XYCharts. In addition to the {@link ChartOverlay} base class, this
 * class provides a set of methods for chart Coordinate transformation.
 */
public abstract class XYChartOverlay implements ChartOverlay {

  protected XYChart chart;

  @Override
  public void draw(Canvas canvas, AbstractChart chart) {
    this.chart = (XYChart) chart;
  }

  protected double[] toPixelPoint(double[] v, int scaleNumber) {
    return new double[]{toPixelX(v[0], scaleNumber), toPixelY(v[1], scaleNumber)};
  }

  /**
   * Uses the renderer's X limits unless they are unset, in which case the chart's calculated range
   * is used, then maps linearly into the plot width. With axis 0..10, left 50 and width 200, x = 5
   * gives 150; equal limits make the double division yield infinity or NaN.
   */
  protected double toPixelX(double x, int scaleNumber) {
    double xAxisMin = chart.getRenderer().getXAxisMin(scaleNumber);
    double maxX = chart.getRenderer().getXAxisMax(scaleNumber);
    double[] range = chart.getCalcRange(scaleNumber);
    if (!chart.getRenderer().isMinXSet(scaleNumber)) {
      xAxisMin = range[0];
    }
    if (!chart.getRenderer().isMaxXSet(scaleNumber)) {
      maxX = range[1];
    }
    Rect plotRect = ((PlotRectProvider) chart).getPlotRect();
    return (x - xAxisMin) * plotRect.width() / (maxX - xAxisMin) + plotRect.left;
  }

  /**
   * Inverted so that larger values sit higher: with 0..100, top 20 and height 300, y = 25 gives
   * 245. Indices 2 and 3 of the calculated range hold the Y limits.
   */
  protected double toPixelY(double y, int scaleNumber) {
    double yAxisMin = chart.getRenderer().getYAxisMin(scaleNumber);
    double yAxisMax = chart.getRenderer().getYAxisMax(scaleNumber);
    double[] range = chart.getCalcRange(scaleNumber);
    if (!chart.getRenderer().isMinYSet(scaleNumber)) {
      yAxisMin = range[2];
    }
    if (!chart.getRenderer().isMaxYSet(scaleNumber)) {
      yAxisMax = range[3];
    }
    Rect plotRect = ((PlotRectProvider) chart).getPlotRect();
    return (yAxisMax - y) * plotRect.height() / (yAxisMax - yAxisMin) + plotRect.top;
  }

  /**
   * Always converts on scale 0.
   */
  protected float[] toFloatPoint(double[] point) {
    float[] floatPoint = new float[2];
    double[] doublePoint = toPixelPoint(point, 0);
    floatPoint[0] = (float) doublePoint[0];
    floatPoint[1] = (float) doublePoint[1];
    return floatPoint;
  }
}
