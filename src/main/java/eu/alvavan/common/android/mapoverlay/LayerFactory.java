/*
 * Turns a Symbol into the matching mapsforge layer, choosing the overlay class from the MapElement
 * type. Correlations become polygons, text becomes underlined text, selections become circles,
 * pipe segments become two-point polylines, and every other type becomes a bitmap marker. Each
 * builder checks that the symbol is the subclass it needs and returns null otherwise, so callers
 * must handle a null layer. The factory holds no state beyond its single shared instance.
 */
package eu.alvavan.common.android.mapoverlay;

import java.util.List;

import android.graphics.drawable.Drawable;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

import eu.alvavan.common.android.symbol.CorrLeakNoPipeSymbol;
import eu.alvavan.common.android.symbol.IconSymbol;
import eu.alvavan.common.android.symbol.PipeSymbol;
import eu.alvavan.common.android.symbol.SelectionSymbol;
import eu.alvavan.common.android.symbol.Symbol;
import eu.alvavan.common.android.symbol.TextSymbol;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapGraphics;

/**
 * Factory that creates mapsforge layers for symbols.
 */
public class LayerFactory {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static LayerFactory instance = new LayerFactory();

    public static LayerFactory getInstance() {
        return instance;
    }

    private LayerFactory() {
    }

    /**
     * Create a mapsforge layer for a symbol.
     *
     * @param type   map element type
     * @param symbol symbol to get a mapsforge representation
     * @return mapsforge layer for the symbol
     */
    public Layer createLayer(MapElement type, Symbol symbol) {
        // A null type makes the enum switch throw NullPointerException. A type and symbol that
        // don't match yield null, for example SELECTION with a TextSymbol.
        switch (type) {
            case CORRELATION:
                return createPolygon(type, symbol);
            case TEXT:
                return createText(type, symbol);
            case SELECTION:
                return createCircle(type, symbol);
            case PIPE_SEGMENT:
                return createPolyline(type, symbol);
            default:
                return createMarker(type, symbol);
        }
    }

    private Layer createMarker(MapElement type, Symbol symbol) {
        if (symbol instanceof IconSymbol) {
            IconSymbol iconSymbol = (IconSymbol) symbol;
            Drawable icon = iconSymbol.getIcon();
            // The symbol's x and y offsets shift the bitmap relative to the map point, and the
            // marker's position comes from the symbol's map item.
            return new MarkerOverlay(MapGraphics.toBitmap(icon), symbol.getOffsetX(), symbol.getOffsetY(), iconSymbol, type);
        }
        return null;
    }

    private Layer createPolyline(MapElement type, Symbol symbol) {
        if (symbol instanceof PipeSymbol) {
            PipeSymbol pipeSymbol = (PipeSymbol) symbol;
            LatLong start = LatLongUtils2.toLatLong(pipeSymbol.getStart());
            LatLong end = LatLongUtils2.toLatLong(pipeSymbol.getEnd());
            // The overlay gets only the paint in its constructor. The two end points are appended
            // to its point list just below, start before end, which is the order the line is drawn
            // in.
            PolylineOverlay overlay = new PolylineOverlay(start, end,
                    AndroidGraphicFactory.INSTANCE, pipeSymbol, type);
            List<LatLong> latlongs = overlay.getLatLongs();
            latlongs.add(start);
            latlongs.add(end);
            return overlay;
        }
        return null;
    }

    private Layer createCircle(MapElement type, Symbol symbol) {
        if (symbol instanceof SelectionSymbol) {
            SelectionSymbol selectionSymbol = (SelectionSymbol) symbol;
            return new CircleOverlay(AndroidGraphicFactory.INSTANCE, selectionSymbol, type);
        }
        return null;
    }

    private Layer createText(MapElement type, Symbol symbol) {
        if (symbol instanceof TextSymbol) {
            TextSymbol textSymbol = (TextSymbol) symbol;
            return new UnderlinedTextLayer(textSymbol.getText(), textSymbol, type);
        }
        return null;
    }

    private Layer createPolygon(MapElement type, Symbol symbol) {
        if (symbol instanceof CorrLeakNoPipeSymbol) {
            CorrLeakNoPipeSymbol correlationSymbol = (CorrLeakNoPipeSymbol) symbol;
            return new PolygonOverlay(AndroidGraphicFactory.INSTANCE,
                    correlationSymbol, type);
        }
        return null;
    }


}
