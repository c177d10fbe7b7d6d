/*
 * Draws a legend at the top right of the chart's plot area, one row per series, with the title in
 * the series colour and a short line sample to its left. It then delegates drawing to an optional
 * nested overlay, which is painted on top of the legend, and passes touch events to it as well.
 * The chart must also implement PlotRectProvider.
 */
package eu.alvavan.common.android.ui.chart.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import eu.alvavan.common.android.ui.chart.view.PlotRectProvider;
import eu.alvavan.common.android.ui.dialogs.MapLabel;
import eu.alvavan.common.android.ui.dialogs.MapLabel.HorizontalAlign;
import eu.alvavan.common.android.ui.dialogs.MapLabel.VerticalAlign;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class SeriesLegendOverlay extends XYChartOverlay {

  private final MapLabel labelRenderer;
  private final Paint paint = new Paint();
  private ChartOverlay nestedOverlay;
  /**
   * Returned by getSeriesIndex; the legend itself lists every series in the dataset regardless of
   * this value.
   */
  private Integer seriesIndex;

  public SeriesLegendOverlay(Context context, Integer seriesIndex) {
    paint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
    paint.setAntiAlias(true);
    labelRenderer = new MapLabel(context);
    this.seriesIndex = seriesIndex;
  }

  @Override
  public void draw(Canvas canvas, AbstractChart chart) {
    super.draw(canvas, chart);
    drawLegend(canvas, chart);
    if (nestedOverlay != null) nestedOverlay.draw(canvas, chart);
  }

  public void setNestedOverlay(ChartOverlay nestedOverlay) {
    this.nestedOverlay = nestedOverlay;
  }

  public Integer getSeriesIndex() {
    return seriesIndex;
  }

  private void drawLegend(Canvas canvas, AbstractChart chart) {
    if (!(chart instanceof XYChart)) {
      return;
    }
    XYChart xyChart = (XYChart) chart;
    labelRenderer.setCanvas(canvas);
    Rect plotRect = ((PlotRectProvider) chart).getPlotRect();
    XYMultipleSeriesDataset dataset = xyChart.getDataset();
    // A first pass finds the widest title so that all titles start at one x and the widest ends at
    // the plot's right edge; for example, right 500 and widest 80 put every title at 420.
    int maxWidth = 0;
    float maxWidthRight = plotRect.right;
    for (XYSeries series : dataset.getSeries()) {
      Rect bounds = new Rect();
      paint.getTextBounds(series.getTitle(), 0, series.getTitle().length(), bounds);
      if (bounds.width() > maxWidth) {
        maxWidth = bounds.width();
      }
    }
    maxWidthRight -= maxWidth;
    int seriesNumber = 0;
    float y = plotRect.top;
    for (XYSeries series : dataset.getSeries()) {
      // Renderers are looked up by the same index as the series, so there must be at least as many
      // renderers as series.
      SimpleSeriesRenderer seriesRenderer =
          xyChart.getRenderer().getSeriesRendererAt(seriesNumber);
      if (seriesRenderer instanceof XYSeriesRenderer) {
        paint.setStrokeWidth(((XYSeriesRenderer) seriesRenderer).getLineWidth());
      }
      paint.setColor(seriesRenderer.getColor());
      labelRenderer.drawText(series.getTitle(), maxWidthRight, y, VerticalAlign.TOP,
          HorizontalAlign.LEFT, 16, paint);
      // The sample line sits 0.65 text heights below the row top, is 20 dp long and ends 6 dp
      // before the title; rows advance by 1.2 text heights, so height 20 gives a line at y + 13
      // and the next row at y + 24.
      float lineY = y + labelRenderer.getTextBounds().height() * 0.65f;
      float lineRight = maxWidthRight - 6 * labelRenderer.getDensity();
      canvas.drawLine(
          lineRight - 20 * labelRenderer.getDensity(),
          lineY,
          lineRight,
          lineY,
          paint
      );
      y += labelRenderer.getTextBounds().height() * 1.2;
      seriesNumber++;
    }
  }

  @Override
  public void onTouch(MotionEvent event, View chartView) {
    // Touches go only to the nested overlay, if one is set.
    if (nestedOverlay != null) nestedOverlay.onTouch(event, chartView);
  }
}
