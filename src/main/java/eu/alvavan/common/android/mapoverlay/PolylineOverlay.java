/*
 * Draws a pipe segment as a stroked mapsforge polyline in the symbol's colour and stroke width,
 * tagged with a MapElement type.
 */
package eu.alvavan.common.android.mapoverlay;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Polyline;

import eu.alvavan.common.android.symbol.PipeSymbol;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapGraphics;

/**
 * Mapsforge overlay that draws a polyline for a pipe segment that can be added to a
 * mapsforge map.
 */
public class PolylineOverlay extends Polyline implements TypedLayer {
    private MapElement type;
    private LatLong start;
    private LatLong end;

    public PolylineOverlay(LatLong start, LatLong end, GraphicFactory graphicFactory, PipeSymbol symbol,
                           MapElement type) {
        // Only the paint is set here; the start and end kept below are not passed to the
        // superclass, and LayerFactory adds the two points to getLatLongs after construction.
        super(MapGraphics.createPaint(symbol.getStyle().getColor(), symbol.getStyle().getStrokeWidth(), Style.STROKE),
                graphicFactory);
        this.type = type;
        this.start = start;
        this.end = end;
    }

    @Override
    public MapElement getType() {
        return type;
    }

}
