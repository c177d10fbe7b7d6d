package eu.alvavan.common.android.mapoverlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

import eu.alvavan.common.android.map.touch.LayerListener;
import eu.alvavan.common.android.symbol.IconSymbol;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;

/**
 * Mapsforge overlay that implements a clickable marker that will be drawn on a mapsforge map
 */
public class MarkerOverlay extends Marker implements TypedLayer {
    private LayerListener tapListener;
    private IconSymbol item = null;
    private MapElement type;

    /**
     * Instantiate the marker overlay.
     *
     * @param bitmap  the bitmap to render
     * @param xOffset horizontal offset of the bitmap
     * @param yOffset vertical offset of the bitmap
     * @param item    attached symbol
     * @param type    type of the layer
     */
    public MarkerOverlay(Bitmap bitmap, int xOffset, int yOffset,
                         IconSymbol item, MapElement type) {
        super(LatLongUtils2.toLatLong(item.getMapItem()), bitmap, xOffset, yOffset);
        this.item = item;
        this.type = type;
    }

    /**
     * Get the associated symbol.
     *
     * @return the symbol.
     */
    public IconSymbol getItem() {
        return item;
    }

    /**
     * Refresh the marker data.
     */
    public void refresh() {
        // The position is read again from the map item, and the bitmap is rebuilt from the current
        // icon.
        this.setLatLong(LatLongUtils2.toLatLong(item.getMapItem()));
        if (item instanceof IconSymbol) {
            this.setBitmap(AndroidGraphicFactory.convertToBitmap(item.getIcon()));
        }
        requestRedraw();
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        // A tap is consumed only when it hits the bitmap and a listener is set. Otherwise it falls
        // through to the layers below.
        if (contains(layerXY, tapXY) && tapListener != null) {
            tapListener.onLayerAdded(this);
            return true;
        }
        return false;
    }

    @Override
    public MapElement getType() {
        return type;
    }

}
