/*
 * STAND-IN for the AChartEngine charting library (org.achartengine), which no registry serves: a
 * plain replacement written from this project's callers, not the library. It holds the data and the
 * renderer settings, computes the ranges and the value-to-pixel mapping, and draws plain axes and
 * lines; nothing more.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The renderers of a chart's series (renderer i draws series i) and its axis bounds on the one
 * scale, 0. An axis bound is unset (NaN, and isMin/Max..Set false) until it is set.
 */
public class XYMultipleSeriesRenderer {

  private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
  /**
   * Only scale 0 exists, so any other scale index throws; an unset bound reads as NaN here, where
   * AChartEngine gives Double.MAX_VALUE.
   */
  private final double[] xMin = {Double.NaN};
  private final double[] xMax = {Double.NaN};
  private final double[] yMin = {Double.NaN};
  private final double[] yMax = {Double.NaN};

  public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
    renderers.add(renderer);
  }

  public SimpleSeriesRenderer getSeriesRendererAt(int index) {
    return renderers.get(index);
  }

  public int getSeriesRendererCount() {
    return renderers.size();
  }

  public void setXAxisMin(double min) {
    xMin[0] = min;
  }

  public void setXAxisMax(double max) {
    xMax[0] = max;
  }

  public void setYAxisMin(double min) {
    yMin[0] = min;
  }

  public void setYAxisMax(double max) {
    yMax[0] = max;
  }

  public double getXAxisMin() {
    return getXAxisMin(0);
  }

  public double getXAxisMax() {
    return getXAxisMax(0);
  }

  public double getYAxisMax() {
    return getYAxisMax(0);
  }

  public double getXAxisMin(int scale) {
    return xMin[scale];
  }

  public double getXAxisMax(int scale) {
    return xMax[scale];
  }

  public double getYAxisMin(int scale) {
    return yMin[scale];
  }

  public double getYAxisMax(int scale) {
    return yMax[scale];
  }

  public boolean isMinXSet(int scale) {
    return !Double.isNaN(xMin[scale]);
  }

  public boolean isMaxXSet(int scale) {
    return !Double.isNaN(xMax[scale]);
  }

  public boolean isMinYSet(int scale) {
    return !Double.isNaN(yMin[scale]);
  }

  public boolean isMaxYSet(int scale) {
    return !Double.isNaN(yMax[scale]);
  }
}
