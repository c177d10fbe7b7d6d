/*
 * Draws a correlation symbol as an outlined, filled path anchored at the symbol's map position.
 * The constructor rotates and scales the symbol's leak points once. Draw projects only the anchor
 * to screen pixels, then walks the points as pixel offsets, so the shape keeps the same screen
 * size at every zoom level. Position, paints and points are fixed at construction.
 */
package eu.alvavan.common.android.mapoverlay;

import java.util.List;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.overlay.Polygon;

import eu.alvavan.common.android.map.touch.LayerListener;
import eu.alvavan.common.android.symbol.CorrLeakNoPipeSymbol;
import eu.alvavan.common.android.symbol.Symbol;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapGraphics;
import eu.alvavan.common.spectrum.Geometry;
import eu.alvavan.common.spectrum.Point2;

/**
 * Mapsforge overlay that implements a polygon that will be drawn on a mapsforge map
 */
public class PolygonOverlay extends Polygon implements TypedLayer {
    private LayerListener tapListener;
    private final boolean closed;
    /**
     * Pixel offsets produced by rotating and scaling the symbol's leak points; draw chains them
     * from the anchor.
     */
    private List<Point2> points = null;
    private final GraphicFactory graphicFactory;
    private LatLong position;
    private Symbol item;
    private MapElement type;

    public PolygonOverlay(GraphicFactory graphicFactory, CorrLeakNoPipeSymbol symbol, MapElement type) {
        super(MapGraphics.createPaint(symbol.getStyle().getColor(), symbol.getStyle().getStrokeWidth(), Style.FILL),
                MapGraphics.createPaint(symbol.getStyle().getStrokeColor(), symbol.getStyle().getStrokeWidth(), Style.STROKE), graphicFactory);
        this.closed = false;
        this.graphicFactory = graphicFactory;
        position = LatLongUtils2.toLatLong(symbol.getMapItem());
        item = symbol;
        this.type = type;

        // Rotation and scale are applied once here, so later style changes don't alter the drawn
        // shape.
        points = Geometry.rotateAndScale(symbol.getLeakPoints(), symbol.getStyle().getRotation(), symbol.getStyle().getScale());
    }

    @Override
    public LatLong getPosition() {
        return position;
    }

    /**
     * Get the associated symbol.
     *
     * @return the symbol.
     */
    public Symbol getItem() {
        return item;
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if (tapListener != null) {
            tapListener.onLayerAdded(this);
            return true;
        }
        return false;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {

        synchronized (this) {
            Path path = graphicFactory.createPath();
            // Needs displayModel, which the layer receives when it is added to a map or a
            // LayerGroup. For tile size 256 at zoom 3, mapSize is 2048 pixels across the whole
            // world.
            long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());

            double longitudeStart = MercatorProjection.longitudeToPixelX(position.longitude, mapSize) - topLeftPoint.x;
            double latitudeStart = MercatorProjection.latitudeToPixelY(position.latitude, mapSize) - topLeftPoint.y;

            float lastX = (float) longitudeStart;
            float lastY = (float) latitudeStart;
            path.moveTo(lastX, lastY);

            // points are relative offsets from the previous point
            for (Point2 point : points) {
                // Example: an anchor at (100, 50) with offsets (10, 0) then (0, 10) gives the path
                // (100, 50), (110, 50), (110, 60).
                lastX = (float) (lastX + point.x);
                lastY = (float) (lastY + point.y);
                path.lineTo(lastX, lastY);
            }

            // Either paint may be null, in which case that pass is skipped; the fill is painted
            // after the outline, and so over it.
            if (this.getPaintStroke() != null) {
                canvas.drawPath(path, this.getPaintStroke());
            }

            if (this.getPaintFill() != null) {
                canvas.drawPath(path, this.getPaintFill());
            }
        }
    }

    @Override
    public MapElement getType() {
        return type;
    }
}
