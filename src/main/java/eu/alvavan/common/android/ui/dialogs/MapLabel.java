/*
 * Draws text onto a canvas given through setCanvas, placed against an anchor point by vertical and
 * horizontal alignment. The caller's text size is scaled by the display density. setCanvas must be
 * called before drawText. When the background colour is not fully transparent, a rounded rectangle
 * is painted behind the text first. The bounds measured in the last call stay available through
 * getTextBounds.
 */
package eu.alvavan.common.android.ui.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import eu.alvavan.common.android.ui.UiResources;

public class MapLabel {

    private Canvas canvas;
    private Bitmap markerBitmap;
    private float density;
    /**
     * White is opaque, so a background is drawn by default; with padding and corner radius at 0 it
     * is a tight, square-cornered box.
     */
    private int backgroundColor = Color.WHITE;
    private float padding = 0f;
    private float cornerRadius = 0f;
    /**
     * The background rectangle and its paint are created on first use and reused on later calls;
     * the paint's colour is set only at that moment.
     */
    private RectF background;
    private Rect textBounds = new Rect();
    private Paint paint;

    public enum VerticalAlign {
        TOP, CENTER, BOTTOM
    }

    public enum HorizontalAlign {
        LEFT, CENTER, RIGHT
    }

    public MapLabel(Context context) {
        this.markerBitmap = BitmapFactory.decodeResource(context.getResources(), UiResources.DrawableIds.marker_red);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public Rect getTextBounds() {
        return textBounds;
    }

    public void drawText(final String text, float x, float y,
                         final VerticalAlign vAlign, final HorizontalAlign hAlign,
                         final int textSize, final Paint paint)
    {
        // This changes the caller's paint: size 12 at density 2.0 becomes 24 px.
        paint.setTextSize(textSize * this.density);
        paint.getTextBounds(text, 0, text.length(), this.textBounds);

        //apply a vertical offset to pixel coordinates
        switch (vAlign) {
            case TOP:
                // Canvas.drawText treats y as the baseline, so TOP moves the baseline down by the
                // text height: height 20 at y = 100 gives 120. CENTER adds half the height with
                // integer division, so 21 adds 10.
                y += this.textBounds.height();
                break;
            case CENTER:
                y += this.textBounds.height()/2;
                break;
            case BOTTOM:
                break;
        }

        //apply a horizontal offset to pixel coordinates
        switch (hAlign){
            case CENTER:
                // LEFT leaves x as is; CENTER with width 50 at x = 200 starts the text at 175.
                x -= (this.textBounds.width()/2);
                break;
            case RIGHT:
                x -= this.textBounds.width();
                break;
        }

        // a fully transparent color means no background is drawn
        if (Color.alpha(this.backgroundColor) != 0){
            if (this.background == null){
                this.background = new RectF();
                this.paint = new Paint();
                this.paint.setColor(this.backgroundColor);
            }
            // Padding is in density units on every side: padding 4 at density 2 adds 8 px; the top
            // edge is the baseline minus the text height minus that padding.
            float innerPadding = this.padding * this.density;
            this.background.left = x - innerPadding;
            this.background.right = x + this.textBounds.width() + innerPadding;
            this.background.top = y - innerPadding - this.textBounds.height();
            this.background.bottom = y + innerPadding;
            float radius = this.cornerRadius * this.density;
            this.canvas.drawRoundRect(this.background, radius, radius, this.paint);
        }

        // Drawn after the background so the text lies on top of it.
        this.canvas.drawText(text, x, y, paint);
    }

    public float getDensity() {
        return density;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

}
