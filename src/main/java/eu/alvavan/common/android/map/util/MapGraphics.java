package eu.alvavan.common.android.map.util;

import android.graphics.drawable.Drawable;

import eu.alvavan.common.geo.GeoBounds;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class MapGraphics {
    
    /**
     * Create a mapsforge Paint with given values
     *
     * @param color      The color
     * @param width      The width
     * @param drawStyle  The drawing style
     * @return The Mapsforge Paint
     */
    public static Paint createPaint(int color, int width, Style drawStyle)  {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(drawStyle);
        return paint;
    }

    /**
     * Convert the given Drawable to a Bitmap
     *
     * @param drawable The drawable
     * @return The Mapsforge Bitmap
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // The reference count is raised once for the caller, who becomes responsible for releasing
        // it.
        Bitmap circleBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        circleBitmap.incrementRefCount();
        return circleBitmap;
    }

    public static GeoBounds toBoundingBox(BoundingBox bounds) {
        // Reorders the mapsforge box into min-lat, min-lon, max-lat, max-lon for GeoBounds.
        return new GeoBounds(bounds.minLatitude, bounds.minLongitude, bounds.maxLatitude, bounds.maxLongitude);
    }
}
