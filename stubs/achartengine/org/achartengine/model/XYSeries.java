/*
 * STAND-IN for the AChartEngine charting library (org.achartengine), which no registry serves: a
 * plain replacement written from this project's callers, not the library. It holds the data and the
 * renderer settings, computes the ranges and the value-to-pixel mapping, and draws plain axes and
 * lines; nothing more.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of (x, y) points in the order they were added.
 */
public class XYSeries {

  private final String title;
  private final List<double[]> points = new ArrayList<>();

  public XYSeries(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void add(double x, double y) {
    // Points keep insertion order and may repeat an x; AChartEngine keeps them sorted by x.
    points.add(new double[]{x, y});
  }

  public int getItemCount() {
    return points.size();
  }

  public double getX(int index) {
    return points.get(index)[0];
  }

  public double getY(int index) {
    return points.get(index)[1];
  }
}
