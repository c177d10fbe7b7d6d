/*
 * Checks CoordinateMapper against a PlotChart drawn once on a 600 by 400 bitmap, so the chart has
 * a plot rectangle. It covers linear x mapping between the renderer's axis bounds and the plot's
 * left and right edges, the round trip through pixelToX, and y bounds taken from the data when the
 * renderer sets none. The second test leaves the x bounds unset too.
 */
package eu.alvavan.common.android.ui.filter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import eu.alvavan.common.android.ui.chart.plot.PlotChart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The filter band handles are placed with xToPixel and dragged with pixelToX over a drawn chart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoordinateMapperTest {

  /**
   * The three points span x from 100 to 1500 and y from -20 to 40; these ranges are used when the
   * renderer sets no bounds.
   */
  private static PlotChart drawnSpectrum(XYMultipleSeriesRenderer renderer) {
    XYSeries spectrum = new XYSeries("spectrum");
    spectrum.add(100, -20);
    spectrum.add(600, 40);
    spectrum.add(1500, 10);
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    dataset.addSeries(spectrum);
    renderer.addSeriesRenderer(new XYSeriesRenderer());
    PlotChart chart = new PlotChart(dataset, renderer);
    Paint paint = new Paint();
    paint.setTextSize(20);
    chart.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)), 0, 0, 600, 400,
        paint);
    return chart;
  }

  @Test
  public void mapsFrequencyToPixelsAndBackOnTheRendererAxis() {
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    renderer.setXAxisMin(0);
    renderer.setXAxisMax(2000);
    PlotChart chart = drawnSpectrum(renderer);
    Rect plot = chart.getPlotRect();
    CoordinateMapper mapper = new CoordinateMapper(chart);

    assertEquals(plot.left, mapper.xToPixel(0, 0), 1e-9);
    assertEquals(plot.right, mapper.xToPixel(2000, 0), 1e-9);
    // 400 on an axis from 0 to 2000 is one fifth of the way, so it maps to the left edge plus 0.2
    // of the plot width.
    assertEquals(plot.left + plot.width() * 0.2, mapper.xToPixel(400, 0), 1e-9);
    assertEquals(800, mapper.pixelToX(mapper.xToPixel(800, 0), 0), 1e-9);
    // Y bounds are unset: the band's bottom (yMin) sits on the X axis of the drawn data range.
    assertEquals(-20, mapper.yMin(0), 1e-9);
    assertEquals(40, mapper.yMax(0), 1e-9);
    float[] bandCorner = mapper.toPixels(new double[]{400, mapper.yMin(0)});
    // The band corner at yMin lands on the plot's bottom edge.
    assertEquals(plot.bottom, bandCorner[1], 1e-3);
    assertEquals(plot.top, mapper.yToPixel(40, 0), 1e-9);
  }

  @Test
  public void unsetFrequencyBoundsFallBackToTheDataRange() {
    PlotChart chart = drawnSpectrum(new XYMultipleSeriesRenderer());
    Rect plot = chart.getPlotRect();
    CoordinateMapper mapper = new CoordinateMapper(chart);

    // With no x bounds set, the left and right edges map to the data's smallest and largest x, 100
    // and 1500.
    assertEquals(100, mapper.pixelToX(plot.left, 0), 1e-9);
    assertEquals(1500, mapper.pixelToX(plot.right, 0), 1e-9);
    // 800 is the midpoint of 100 to 1500, since (800 - 100) / 1400 = 0.5.
    assertEquals(plot.left + plot.width() / 2.0, mapper.xToPixel(800, 0), 1e-9);
  }
}
