package eu.alvavan.common.android.ui.chart.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.filter.CoordinateMapper;
import eu.alvavan.common.android.ui.filter.FilterManager;
import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.data.project.filter.SpectrumFilter;

/**
 * A draggable frequency band with two handle bitmaps; edits the Range and reports to
 * FilterManager.
 */
public class RangeSelector {

  class RangeHandle {

    private Bitmap bitmap;
    private float posX;
    private float posY;
    private DisplayMetrics metrics;
    private int touchPadding;

    public RangeHandle(Context context, int drawableId) {
      this.bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
      this.metrics = context.getResources().getDisplayMetrics();
      touchPadding = Math.round(15 * metrics.density);
    }

    public float getX() {
      return posX;
    }

    public void setX(float x) {
      this.posX = x;
    }

    public float getY() {
      return posY;
    }

    public void setY(float y) {
      this.posY = y;
    }

    public int getBitmapWidth() {
      return this.bitmap.getWidth();
    }

    public int getBitmapHeight() {
      return this.bitmap.getHeight();
    }

    public Bitmap getBitmap() {
      return this.bitmap;
    }

    /**
     * The hit area starts at the bitmap's top-left corner and is padded by 15dp only on the right
     * and bottom.
     */
    private boolean hitTest(float x, float y) {
      RectF touchRectangle = new RectF(
          posX,
          posY,
          posX + getBitmapWidth() + touchPadding,
          posY + getBitmapHeight() + touchPadding
      );
      return touchRectangle.contains(x, y);
    }
  }

  private Paint bitmapPaint;
  private Paint selectedPaint;
  private Paint idlePaint;
  private CoordinateMapper coordinates;
  private final Context context;
  private FilterManager controller;
  private SpectrumFilter rangeModel;
  private float lastX = 0;
  private boolean selected = false;
  private Range range;
  private RangeHandle leftHandle;
  private RangeHandle rightHandle;

  public RangeSelector(Context context, CoordinateMapper coordinates, SpectrumFilter rangeModel, FilterManager controller) {
    this.context = context;
    initBitmapPaint();
    initSelectedPaint();
    initIdlePaint();
    this.coordinates = coordinates;
    this.controller = controller;
    this.rangeModel = rangeModel;
    // Range is initialised from the model's boundaries; later edits to the range are not written
    // back to the model here.
    range = new Range(rangeModel.getMinBoundary_Hz(), rangeModel.getMaxBoundary_Hz());
    leftHandle = new RangeHandle(context, UiResources.DrawableIds.text_select_handle_left);
    rightHandle = new RangeHandle(context, UiResources.DrawableIds.text_select_handle_right);
  }

  private void initBitmapPaint() {
    bitmapPaint = new Paint();
    bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
  }

  private void initSelectedPaint() {
    // Paint for the band while it is selected
    selectedPaint = new Paint();
    selectedPaint.setAntiAlias(true);
    selectedPaint.setColor(Color.rgb(77, 27, 123));
    selectedPaint.setStyle(Paint.Style.FILL);
    selectedPaint.setStrokeJoin(Paint.Join.ROUND);
    selectedPaint.setAlpha(90);
    selectedPaint.setStrokeWidth(5f);
  }

  private void initIdlePaint() {
    idlePaint = new Paint();
    idlePaint.setAntiAlias(true);
    idlePaint.setColor(Color.rgb(128, 128, 128));
    idlePaint.setStyle(Paint.Style.FILL);
    idlePaint.setStrokeJoin(Paint.Join.ROUND);
    idlePaint.setAlpha(90);
    idlePaint.setStrokeWidth(5f);
  }

  public Range getRange(){
      return range;
  }

  /**
   * This draws the filter represented through this bandView object
   * to the canvas as Rectangle and in identification purposes also
   * filter handles, which represent starting and end frequency
   */
  public void draw(Canvas canvas) {
    // Clamps start so that start never exceeds end before drawing.
    if (range.getStart() > range.getEnd())
      range.setStart(range.getEnd());

    // calculate pixel positions of start-frequency
    double[] coordinatesLeftStart = new double[]{range.getStart(), coordinates.yMin(0)};
    float[] finalPositionLeftStart = coordinates.toPixels(coordinatesLeftStart);

    // calculate the Y position of leftHandle
    float leftHandleY = ((context.getResources().getDisplayMetrics().density) * 20) + (leftHandle.getBitmapHeight() / 2f);
    float rectangleBottomY = finalPositionLeftStart[1];

    // position left handle to correct coordinates
    leftHandle.setX(finalPositionLeftStart[0] - ((leftHandle.getBitmapWidth() * 3) / 4));
    leftHandle.setY(leftHandleY - (leftHandle.getBitmapHeight() / 1.5f));

    // calculate pixel positions of end-frequency
    double[] coordinatesRightEnd = new double[]{range.getEnd(), coordinates.yMin(0)};
    float[] finalPositionRightEnd = coordinates.toPixels(coordinatesRightEnd);

    // position right handle to correct coordinates
    rightHandle.setX(finalPositionRightEnd[0] - ((rightHandle.getBitmapWidth()) / 4));
    rightHandle.setY(leftHandleY - (rightHandle.getBitmapHeight() / 1.5f));

    // draw handles
    canvas.drawBitmap(leftHandle.getBitmap(), leftHandle.getX(), leftHandle.getY(), bitmapPaint);
    canvas.drawBitmap(rightHandle.getBitmap(), rightHandle.getX(), rightHandle.getY(), bitmapPaint);

    if (selected)
      // Draw rectangle
      canvas.drawRect(finalPositionLeftStart[0], leftHandleY, finalPositionRightEnd[0], rectangleBottomY, selectedPaint);
    else
      // Draw rectangle
      canvas.drawRect(finalPositionLeftStart[0], leftHandleY, finalPositionRightEnd[0], rectangleBottomY, idlePaint);
  }

  /**
   * This method handles all Touch interaction on a spectral band: moving the whole band
   * or dragging one of its handles.
   */
  public boolean onTouch(MotionEvent event, View view) {
    // If this is not the current active view, ignore the touch for the moment
    RangeSelector activeView = controller.getActiveBandView();
    // Only the active band, or any band when none is active, takes the touch, so overlapping bands
    // don't both move.
    if (activeView != null && activeView != this) {
      return false;
    }
    // get X and Y coordinates
    float x = event.getX();
    float y = event.getY();

    // translate the pixel X position to a chart X value
    float translatedX = (float) coordinates.pixelToX(x, 0);

    // A touch inside the band moves the whole band
    if (translatedX > range.getStart() && translatedX < range.getEnd()) {
      // Set info for moving this complete view
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // lastX is the reference point for the MOVE deltas that follow.
          setSelected(true);
          lastX = translatedX;
          view.invalidate();
          controller.setActiveBandView(this);
          break;
        case MotionEvent.ACTION_MOVE:
          shiftRange(translatedX, view);
          controller.onBandViewSelected(this);
          break;
        case MotionEvent.ACTION_CANCEL:
          shiftRange(translatedX, view);
          break;
        case MotionEvent.ACTION_UP:
          shiftRange(translatedX, view);
          // Queue the filter of this spectral band
          controller.queueFilterForBandView(this);
          break;
        default:
          return false;
      }
    }
    // Otherwise check if a handle of this view was touched
    else if (leftHandle.hitTest(x, y) || rightHandle.hitTest(x, y)) {
      // Used for changing leftStart or rightEnd. true if left start is used
      // false if rightEnd
      boolean start = leftHandle.hitTest(x, y);
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          setSelected(true);
          lastX = translatedX;
          controller.setActiveBandView(this);
          break;
        case MotionEvent.ACTION_MOVE:
          dragHandle(translatedX, view, start);
          controller.onBandViewSelected(this);
          break;
        case MotionEvent.ACTION_CANCEL:
          dragHandle(translatedX, view, start);
          break;
        case MotionEvent.ACTION_UP:
          dragHandle(translatedX, view, start);
          controller.queueFilterForBandView(this);
          break;
        default:
          return false;
      }
    } else {
      lastX = translatedX;
    }
    // Touches outside both the band and the handles still return true.
    return true;
  }

  /**
   * Shifts both ends by the same delta, limited so that the band stops at a chart edge.
   */
  private void shiftRange(float translatedX, View view) {
    float deltaX = translatedX - lastX;
    if (range.getStart() + deltaX <= coordinates.xMin())
      deltaX = (float) (coordinates.xMin() - range.getStart());
    if (range.getEnd() + deltaX >= coordinates.xMax())
      deltaX = (float) (coordinates.xMax() - range.getEnd());
    // moves the whole band: start+delta and end+delta to preserve
    // size of band (Don't cross visible chart boundaries)
    range.setStart(range.getStart() + deltaX);
    range.setEnd(range.getEnd() + deltaX);

    if (range.getStart() <= coordinates.xMin())
      range.setStart(coordinates.xMin());
    if (range.getEnd() >= coordinates.xMax())
      range.setEnd(coordinates.xMax());

    lastX = translatedX;
    view.invalidate();
  }

  /**
   * Drags the given handle to the position
   */
  private void dragHandle(float translatedX, View view, boolean start) {
    float deltaX = translatedX - lastX;
    if (start) {
      range.setStart(range.getStart() + deltaX);
    } else {
      range.setEnd(range.getEnd() + deltaX);
    }
    // Only the outer bounds are clamped; dragging a handle can make start pass end, which draw
    // later clamps.
    if (range.getStart() <= coordinates.xMin())
      range.setStart(coordinates.xMin());
    if (range.getEnd() >= coordinates.xMax())
      range.setEnd(coordinates.xMax());
    lastX = translatedX;
    view.invalidate();
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Mirrors the selection into the model's active flag.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
    this.rangeModel.setActive(this.selected);
  }

  public SpectrumFilter getRangeModel() {
    return rangeModel;
  }

  public void setRangeModel(SpectrumFilter rangeModel) {
    this.rangeModel = rangeModel;
  }

}
