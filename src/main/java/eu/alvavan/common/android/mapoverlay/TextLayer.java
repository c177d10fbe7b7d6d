package eu.alvavan.common.android.mapoverlay;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

import eu.alvavan.common.android.symbol.Symbol;
import eu.alvavan.common.android.symbol.TextSymbol;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapGraphics;

/**
 * Mapsforge overlay that implements a text from a {@link TextSymbol} that will be drawn on a mapsforge
 * map.
 */
public class TextLayer extends Layer implements TypedLayer {
    protected final Paint paint;
    private LatLong position;
    protected String text;
    protected Symbol item;
    private MapElement type;

    public TextLayer(String text, TextSymbol symbol, MapElement type) {
        this.paint = MapGraphics.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), 0, Style.FILL);

        position = LatLongUtils2.toLatLong(symbol.getMapItem());
        this.text = text;
        this.item = symbol;
        this.type = type;
        // A 13 dp size is converted to pixels with integer math at the 160 dpi baseline. For
        // example, at 480 dpi the size is 13 * 480 / 160 = 39 px.
        paint.setTextSize((13 * symbol.getScreenDpi()) / 160);
        paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
    }

    /**
     * Get the geo position of the text.
     *
     * @return the position
     */
    @Override
    public LatLong getPosition() {
        return position;
    }

    /**
     * Get the text this layer is displaying.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Refresh the overlay data.
     */
    public void refresh() {
        // Only the position is refreshed. The text keeps the value given to the constructor.
        this.position = LatLongUtils2.toLatLong(item.getMapItem());
        requestRedraw();
    }

    /**
     * Get the symbol for this overlay.
     * @return the symbol
     */
    public Symbol getItem() {
        return item;
    }

    /**
     * Computes the pixel position where the text has to be rendered on the screen.
     * @param zoomLevel the map zoom level
     * @param topLeft top left point on the screen (for providing an offset)
     * @return the x and y pixel position of the text
     */
    public int[] computeTextPosition(byte zoomLevel, Point topLeft) {
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        int x = (int) (MercatorProjection.longitudeToPixelX(position.longitude, mapSize) - topLeft.x);
        int y = (int) (MercatorProjection.latitudeToPixelY(position.latitude, mapSize) - topLeft.y);
        // Both offsets use integer division. For example, at 240 dpi the vertical offset is 12 *
        // 240 / 160 = 18 px, and the horizontal offset is 22 * 240 / 160 = 33 px.
        int offsetY = (12 * item.getScreenDpi()) / 160; // text offset 12dp
        int offsetX = (22 * item.getScreenDpi()) / 160; // text offset 22dp
        // draw text at half width
        return new int[]{x - (paint.getTextWidth(text) / 2) + offsetX, y - offsetY};
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // The text is skipped when there is no position or no text, so draw does not fail on null.
        if (position == null || text == null) {
            return;
        }
        int[] pos = computeTextPosition(zoomLevel, topLeftPoint);
        canvas.drawText(text, pos[0], pos[1], paint);
    }

    @Override
    public MapElement getType() {
        return type;
    }
}
