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
 * The series of one chart, in the order they were added.
 */
public class XYMultipleSeriesDataset {

  private final List<XYSeries> series = new ArrayList<>();

  public void addSeries(XYSeries xySeries) {
    series.add(xySeries);
  }

  public List<XYSeries> getSeries() {
    return series;
  }

  public XYSeries getSeriesAt(int index) {
    return series.get(index);
  }
}
