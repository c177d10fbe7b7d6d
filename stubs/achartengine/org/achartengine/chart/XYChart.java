/*
 * STAND-IN for the AChartEngine charting library (org.achartengine), which no registry serves: a
 * plain replacement written from this project's callers, not the library. It holds the data and the
 * renderer settings, computes the ranges and the value-to-pixel mapping, and draws plain axes and
 * lines; nothing more.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Line chart of the dataset's series on one scale (0): series i is drawn with renderer i. An axis
 * bound set on the renderer is used as it is, an unset one comes from {@link #getCalcRange(int)}.
 */
public class XYChart extends AbstractChart {

  private final XYMultipleSeriesDataset dataset;
  private final XYMultipleSeriesRenderer renderer;
  /** The plot area (inside the axes) of the last draw; empty before the first. */
  protected final Rect plotRect = new Rect();

  public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    this.dataset = dataset;
    this.renderer = renderer;
  }

  public XYMultipleSeriesDataset getDataset() {
    return dataset;
  }

  public XYMultipleSeriesRenderer getRenderer() {
    return renderer;
  }

  /**
   * The data range {minX, maxX, minY, maxY} over all points of all series; all 0 when there are
   * none.
   */
  public double[] getCalcRange(int scale) {
    // The scale argument is ignored and the range is recomputed from all series on every call, so
    // it is known even before a draw; AChartEngine keeps one range per scale and fills it while
    // drawing.
    double[] range = null;
    for (XYSeries series : dataset.getSeries()) {
      for (int i = 0; i < series.getItemCount(); i++) {
        double x = series.getX(i);
        double y = series.getY(i);
        if (range == null) {
          range = new double[]{x, x, y, y};
        }
        range[0] = Math.min(range[0], x);
        range[1] = Math.max(range[1], x);
        range[2] = Math.min(range[2], y);
        range[3] = Math.max(range[3], y);
      }
    }
    return range != null ? range : new double[4];
  }

  /**
   * The drawn range {minX, maxX, minY, maxY}: the renderer's bounds where set, else the data range.
   */
  private double[] axisRange(int scale) {
    double[] range = getCalcRange(scale);
    if (renderer.isMinXSet(scale)) range[0] = renderer.getXAxisMin(scale);
    if (renderer.isMaxXSet(scale)) range[1] = renderer.getXAxisMax(scale);
    if (renderer.isMinYSet(scale)) range[2] = renderer.getYAxisMin(scale);
    if (renderer.isMaxYSet(scale)) range[3] = renderer.getYAxisMax(scale);
    return range;
  }

  @Override
  public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    // Margins come from the paint's text size here (three on the left, two at the bottom, one on
    // top and right); AChartEngine takes them from the renderer's margins.
    int margin = Math.round(paint.getTextSize());
    plotRect.set(x + 3 * margin, y + margin, x + width - margin, y + height - 2 * margin);
    canvas.drawLine(plotRect.left, plotRect.top, plotRect.left, plotRect.bottom, paint);
    canvas.drawLine(plotRect.left, plotRect.bottom, plotRect.right, plotRect.bottom, paint);

    double[] range = axisRange(0);
    List<XYSeries> seriesList = dataset.getSeries();
    Paint linePaint = new Paint(paint);
    linePaint.setStyle(Paint.Style.STROKE);
    canvas.save();
    canvas.clipRect(plotRect);
    for (int s = 0; s < seriesList.size() && s < renderer.getSeriesRendererCount(); s++) {
      XYSeries series = seriesList.get(s);
      SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
      linePaint.setColor(seriesRenderer.getColor());
      if (seriesRenderer instanceof XYSeriesRenderer) {
        linePaint.setStrokeWidth(((XYSeriesRenderer) seriesRenderer).getLineWidth());
      }
      for (int i = 1; i < series.getItemCount(); i++) {
        canvas.drawLine(
            toPixelX(series.getX(i - 1), range), toPixelY(series.getY(i - 1), range),
            toPixelX(series.getX(i), range), toPixelY(series.getY(i), range),
            linePaint);
      }
    }
    canvas.restore();
  }

  private float toPixelX(double value, double[] range) {
    return (float) ((value - range[0]) * plotRect.width() / (range[1] - range[0]) + plotRect.left);
  }

  private float toPixelY(double value, double[] range) {
    return (float) ((range[3] - value) * plotRect.height() / (range[3] - range[2]) + plotRect.top);
  }
}
