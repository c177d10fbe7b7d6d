/*
 * Draws a selection marker as a mapsforge circle built from a SelectionSymbol's position and
 * style. The radius stays the same in screen pixels at every zoom level. The circle is tagged with
 * a MapElement so TypedLayer lookups can find it.
 */
package eu.alvavan.common.android.mapoverlay;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;

import eu.alvavan.common.android.symbol.SelectionSymbol;
import eu.alvavan.common.android.symbol.Symbol;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapGraphics;

/**
 * Mapsforge overlay that implements a circle from a {@link SelectionSymbol} that can be added to a
 * mapsforge map.
 */

public class CircleOverlay extends FixedPixelCircle implements TypedLayer {

    private Symbol item;
    private MapElement type;

    public CircleOverlay(GraphicFactory graphicFactory, SelectionSymbol symbol, MapElement type) {
        // Centre, radius, fill and outline paints are read once here, so later changes to the
        // symbol or its style don't reach the circle.
        super(LatLongUtils2.toLatLong(symbol.getMapItem()),
                symbol.getStyle().getRadius(),
                MapGraphics.createPaint(symbol.getStyle().getColor(), symbol.getStyle().getStrokeWidth(), Style.FILL),
                MapGraphics.createPaint(symbol.getStyle().getStrokeColor(), symbol.getStyle().getStrokeWidth(), Style.STROKE));
        this.item = symbol;
        this.type = type;
    }

    @Override
    public MapElement getType() {
        return type;
    }
}
