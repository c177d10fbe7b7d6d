/*
 * Couples the inherited style fields with an Android Paint: stroke width goes to both, while paint
 * color and anti-aliasing reach only the Paint, not the inherited color.
 */
package eu.alvavan.common.android.map.style;

import android.graphics.Paint;

public class PaintStyle extends MapStyle {
    private final Paint paint = new Paint();

    @Override
    public void setStrokeWidth(int strokeWidth) {
        super.setStrokeWidth(strokeWidth);
        paint.setStrokeWidth(strokeWidth);
    }
    
    public void setPaintColor(int color) {
        paint.setColor(color);
    }
    
    public void setAntiAlias(boolean value) {
        paint.setAntiAlias(value);
    }
}
