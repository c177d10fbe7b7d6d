/*
 * Draws annotations over a correlation chart. It finds the peak of the correlation curve, uses
 * that index into series 0 to get the peak's pixel column, and draws labelled vertical markers.
 * With a logger connection there is one marker at the chart start and one at the combined
 * distance; otherwise a single marker at the start carries a caption naming both sensors. Arrowed
 * span lines run from each marker to the peak column. Captions are either colour names taken from
 * each deployment's logger LED colour or logger serial numbers, depending on an app-name check.
 * draw stores the canvas that every private drawing helper uses, so the helpers only work during
 * or after a draw call.
 */
package eu.alvavan.common.android.ui.chart.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import eu.alvavan.common.android.model.calc.PipeSettings;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.dialogs.MapLabel;
import eu.alvavan.common.android.ui.dialogs.MapLabel.HorizontalAlign;
import eu.alvavan.common.android.ui.dialogs.MapLabel.VerticalAlign;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.data.device.LedColor;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import java.util.Date;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.XYSeries;

public class CorrelationCurveOverlay extends XYChartOverlay {

  private final Context context;
  private final SignalCorrelation correlation;
  private final float density;
  private final Paint linePaint = new Paint();
  private final Paint textPaint = new Paint();
  private final MapLabel labelRenderer;
  /**
   * Chosen once at construction: with a logger connection, two sensor labels at both ends are
   * drawn; otherwise one centred label is drawn.
   */
  private final boolean hasLogger;
  /**
   * Set at the start of each draw and read by all drawing helpers; null until the first draw.
   */
  private Canvas canvas;

  /**
   * Supplies the sound velocity that turns the correlation's max time into the distance shown by
   * the centred label.
   */
  private final Pipe velocityModel;

  public CorrelationCurveOverlay(Context context, SignalCorrelation correlation) {
    this.context = context;
    this.correlation = correlation;
    this.density = context.getResources().getDisplayMetrics().density;
    this.textPaint.setStrokeWidth(0);
    this.textPaint.setColor(Color.BLACK);
    this.textPaint.setAntiAlias(true);
    this.linePaint.setStrokeWidth(2);
    this.linePaint.setColor(Color.GRAY);
    this.labelRenderer = new MapLabel(context);
    // Refreshes the correlation from the database before its logger connection is read; the cast
    // requires the passed object to be a Correlation.
    SelectionModel.getDatabaseManager().getDb().getCorrelationDao().refresh((Correlation) correlation);
    this.hasLogger = correlation.getLoggerConnection() != null;
    this.velocityModel = PipeSettings.createCorrelation(context);
  }

  @Override
  public void draw(Canvas canvas, AbstractChart chart) {
    // Must run first so that this.chart refers to the chart being drawn before any coordinates are
    // converted.
    super.draw(canvas, chart);
    this.canvas = canvas;
    this.labelRenderer.setCanvas(canvas);
    DataCurve correlationCurve = correlation.getCorrelationCurve();
    if (correlationCurve == null) {
      return;
    }
    // The index of the largest absolute value is used as an index into series 0; if it is not
    // below getItemCount, nothing is drawn.
    int peakIndex = correlationCurve.indexOfMaxAbs();
    XYSeries series = this.chart.getDataset().getSeriesAt(0);
    if (peakIndex < 0 || peakIndex >= series.getItemCount()) {
      return;
    }
    // Pixel column of the peak; every span line and the overlap check for each distance label
    // below use it.
    float maxTimeX = (float) this.toPixelX(series.getX(peakIndex), 0);

    if (hasLogger) {
      // draw labels
      float[] labelPointA = toFloatPoint(new double[]{
          0,
          this.chart.getRenderer().getYAxisMax()
      });
      // The second marker sits at distA + distB, scaled by the formatter's length factor; for
      // example, 40 and 60 with factor 1 place it at x = 100.
      float[] labelPointB = toFloatPoint(new double[]{
          (correlation.getDistA() + correlation.getDistB()) * UnitFormatter.getInstance().getLengthFactor(),
          this.chart.getRenderer().getYAxisMax()
      });
      Rect textBounds = new Rect();
      textPaint.setTextSize(13 * density);
      // The height of a capital M at 13 dp stands in for one text line, and both label points move
      // down by that plus 3 dp from the top of the Y axis.
      textPaint.getTextBounds("M", 0, 1, textBounds);
      labelPointA[1] += textBounds.height() + 3 * density;
      labelPointB[1] += textBounds.height() + 3 * density;

      if (AppUtils.matchesAppName(context, new AppUtils.ScanMode[]{AppUtils.ScanMode.EASYSCAN})) {
        String[] names = sensorNames();
        // Blue when the caption equals the localized blue-sensor string, red for anything else,
        // including a sensor whose colour could not be found.
        textPaint.setColor(names[0].equalsIgnoreCase(context.getString(UiResources.StringIds.Blue_Sensor)) ? Color.BLUE : Color.RED);
        drawSensorLabel(labelPointA, names[0], correlation.getDistA(),
            HorizontalAlign.LEFT, maxTimeX);
        textPaint.setColor(names[1].equalsIgnoreCase(context.getString(UiResources.StringIds.Blue_Sensor)) ? Color.BLUE : Color.RED);
        drawSensorLabel(labelPointB, names[1], correlation.getDistB(),
            HorizontalAlign.RIGHT, maxTimeX);
      } else {
        String[] deploymentNumbers = deploymentNumbers();
        textPaint.setColor(Color.GRAY);
        // A distance above 50 puts the distance text on the inner side of each marker (right of A,
        // left of B); a smaller one flips it outward.
        drawSensorLabel(labelPointA, deploymentNumbers[0], correlation.getDistA(),
            correlation.getDistA() > 50 ? HorizontalAlign.LEFT : HorizontalAlign.RIGHT,
            maxTimeX);
        drawSensorLabel(labelPointB, deploymentNumbers[1], correlation.getDistB(),
            correlation.getDistB() > 50 ? HorizontalAlign.RIGHT : HorizontalAlign.LEFT,
            maxTimeX);
      }

      // draw distance lines
      drawSpan(labelPointA[0], maxTimeX, labelPointA[1]);
      drawSpan(labelPointB[0], maxTimeX, labelPointB[1]);
    } else {
      // draw centered label
      float[] labelPoint = toFloatPoint(new double[]{
          0,
          this.chart.getRenderer().getYAxisMax()
      });
      Rect textBounds = new Rect();
      textPaint.setTextSize(13 * density);
      textPaint.getTextBounds("M", 0, 1, textBounds);
      labelPoint[1] += textBounds.height() + 3 * density;
      // A single marker at x = 0 with a caption naming both sensors; its distance comes from the
      // max time rather than the stored distances.
      if (AppUtils.matchesAppName(context, new AppUtils.ScanMode[]{AppUtils.ScanMode.EASYSCAN})) {
        String[] names = sensorNames();
        drawCenteredLabel(labelPoint, names[0], names[1], maxTimeX);
      } else {
        String[] numbers = deploymentNumbers();
        drawCenteredLabel(labelPoint, numbers[0], numbers[1], maxTimeX);
      }
      // draw distance line
      drawSpan(labelPoint[0], maxTimeX, labelPoint[1]);
    }
  }

  /**
   * Returns the logger serial numbers of both deployments as text, or two empty strings if either
   * lookup yields null, so both captions are filled together.
   */
  private String[] deploymentNumbers() {
    LoggerAccess<?, Date, Date, Date> accessor = SelectionModel.getInstance().getLoggerDeploymentRepository();
    Integer number1 = accessor.findSerialNoForDeployment(correlation.getLoggerDeploymentId1());
    Integer number2 = accessor.findSerialNoForDeployment(correlation.getLoggerDeploymentId2());
    if (number1 != null && number2 != null) {
      return new String[]{Integer.toString(number1), Integer.toString(number2)};
    } else {
      return new String[]{"", ""};
    }
  }

  private String[] sensorNames() {
    return new String[]{
        sensorNameOf(correlation.getLoggerDeploymentId1()),
        sensorNameOf(correlation.getLoggerDeploymentId2())
    };
  }

  /**
   * Falls back to the red-sensor string whenever the colour is not BLUE, which includes a null
   * colour from deviceColorOf.
   */
  private String sensorNameOf(int loggerDeploymentId) {
    if (deviceColorOf(loggerDeploymentId) == LedColor.BLUE) {
      return context.getString(UiResources.StringIds.Blue_Sensor);
    } else {
      return context.getString(UiResources.StringIds.Red_Sensor);
    }
  }

  /**
   * Maps a deployment to its logger's serial number and then to the logger itself; returns null if
   * either lookup finds nothing, and the cast requires the repository to return Logger objects.
   */
  private LedColor deviceColorOf(int deploymentId) {
    LoggerAccess<?, Date, Date, Date> deploymentRepository = SelectionModel.getInstance().getLoggerDeploymentRepository();
    Integer loggerId = deploymentRepository.findSerialNoForDeployment(deploymentId);
    if (loggerId != null) {
      Logger logger = (Logger) SelectionModel.getInstance().getLoggerRepository().findBySerialNo(loggerId);
      if (logger != null) return logger.getDeviceColor();
    }
    return null;
  }

  /**
   * Orders the two ends so leftX holds the larger value, then draws only if the gap exceeds 12 dp,
   * keeping 3 dp clear at each end and dropping 3 dp below the baseline. With density 2, ends 100
   * and 200 give a dimension line from 106 to 194 at baseline + 6.
   */
  private void drawSpan(float leftX, float rightX, float baseLineY) {
    if (!(leftX > rightX)) {
      float swap = leftX;
      leftX = rightX;
      rightX = swap;
    }
    if (leftX - rightX > 4 * density * 3) {
      drawDimensionLine(rightX + 3 * density, leftX - 3 * density, baseLineY + 3 * density);
    }
  }

  /**
   * Insets each end by another 4 dp for the arrowheads: at density 2, 106..194 becomes a shaft
   * from 114 to 186, with a left-pointing head at 114 and a right-pointing one at 186.
   */
  private void drawDimensionLine(float leftX, float rightX, float baseLineY) {
    leftX += 4 * density;
    rightX -= 4 * density;
    drawArrowHead(leftX, baseLineY, 4 * density, -1);
    canvas.drawLine(leftX, baseLineY, rightX, baseLineY, linePaint);
    drawArrowHead(rightX, baseLineY, 4 * density, 1);
  }

  /**
   * Fills a triangle whose base is the vertical segment at eyeX from eyeY − length to eyeY +
   * length and whose tip is at eyeX + direction × length; −1 points left and 1 points right.
   */
  private void drawArrowHead(float eyeX, float eyeY, float length, float direction/*left/right*/) {
    Path path = new Path();
    path.moveTo(eyeX, eyeY);
    path.rLineTo(0, -length);
    path.rLineTo(direction * length, length);
    path.rLineTo(-direction * length, length);
    path.rLineTo(0, length);
    path.close();
    canvas.drawPath(path, linePaint);
  }

  /**
   * Draws a vertical line from the pixel row of Y = 0 up to the label point, the bold caption
   * centred just above it and the distance text below it; the distance is passed through
   * unchanged.
   */
  private void drawSensorLabel(float[] point, String label, double distance, HorizontalAlign distanceLabelAlign, float maxTimeX) {
    // vertical axis for start
    float[] startPoint = toFloatPoint(new double[]{0, 0});
    canvas.drawLine(point[0], startPoint[1], point[0], point[1], linePaint);

    // draw title
    textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    labelRenderer.drawText(label, point[0], point[1] - 3 * density,
        VerticalAlign.BOTTOM, HorizontalAlign.CENTER, 13,
        textPaint);

    // draw distance
    double realDistance = distance;
    drawDistanceLabel(realDistance, point, distanceLabelAlign, maxTimeX);
  }

  private void drawCenteredLabel(float[] point, String startName, String endName, float maxTimeX) {
    // vertical axis for start
    float[] startPoint = toFloatPoint(new double[]{0, 0});
    canvas.drawLine(point[0], startPoint[1], point[0], point[1], linePaint);

    // draw title
    textPaint.setColor(Color.GRAY);
    textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    String labelText = String.format(
        "%s  \u2190  %s  \u2192  %s",
        startName,
        context.getResources().getString(UiResources.StringIds.middle_between),
        endName
    );
    labelRenderer.drawText(labelText, point[0], point[1] - 3 * density,
        VerticalAlign.BOTTOM, HorizontalAlign.CENTER, 13,
        textPaint);

    // draw distance
    double realDistance = Math.abs(velocityModel.getSoundVelocity() * 0.5 * correlation.getMaxTime());
    drawDistanceLabel(realDistance, point, correlation.getMaxTime() >= 0.0 ? HorizontalAlign.LEFT : HorizontalAlign.RIGHT, maxTimeX);
  }

  /**
   * Places the formatted distance text 4 dp below the marker point and moves it past the peak
   * column when the two would overlap; CENTER is rejected with IllegalArgumentException. Leaves
   * textPaint bold, in the headline colour and at 16 dp, so later drawing with the same paint
   * inherits these settings unless it resets them.
   */
  private void drawDistanceLabel(double realDistance, float[] point, HorizontalAlign distanceLabelAlignment, float maxTimeX) {
    if (distanceLabelAlignment == HorizontalAlign.CENTER)
      throw new IllegalArgumentException();
    textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    textPaint.setColor(context.getResources().getColor(UiResources.ColorIds.dark_headline));
    textPaint.setTextSize(16f * density);
    Rect distanceBounds = new Rect();
    String distanceString = UnitFormatter.getInstance().formatDistance(realDistance);
    textPaint.getTextBounds(distanceString, 0, distanceString.length(), distanceBounds);
    float distanceX = 0;
    if (distanceLabelAlignment == HorizontalAlign.LEFT) {
      distanceX = point[0] + 4 * density;
      // LEFT: the text starts 4 dp right of the marker, and if the peak column falls inside the
      // text plus 4 dp, it restarts 12 dp right of the peak. With density 2, a marker at 100, text
      // 60 wide and the peak at 150, x moves from 108 to 174.
      if (maxTimeX > point[0] && maxTimeX < distanceX + distanceBounds.width() + 4 * density) {
        distanceX = maxTimeX + 4 * density * 3;
      }
    } else {
      distanceX = point[0] - 4 * density;
      // RIGHT mirrors this: the text ends 4 dp left of the marker, or 12 dp left of the peak when
      // the peak lies within the text span.
      if (maxTimeX > distanceX - distanceBounds.width() - 4 * density && maxTimeX < point[0]) {
        distanceX = maxTimeX - 4 * density * 3;
      }
    }
    labelRenderer.drawText(
        distanceString,
        distanceX,
        point[1] + 4 * density,
        VerticalAlign.TOP,
        distanceLabelAlignment,
        16,
        textPaint);
  }

  /**
   * Touches are ignored; this overlay only draws.
   */
  @Override
  public void onTouch(MotionEvent event, View chartView) {

  }
}
