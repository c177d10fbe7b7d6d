package eu.alvavan.common.android.mapoverlay;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import eu.alvavan.common.android.symbol.TextSymbol;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.map.util.MapGraphics;

/**
 * Class that renders a text for a map symbol underlined in a different color to make it easier to
 * read.
 */
public class UnderlinedTextLayer extends TextLayer {
    private final Paint linePaint;

    /**
     * Creates a new underlined text layer.
     *
     * @param text   text to render
     * @param symbol symbol for the text
     * @param type   type of the text
     */
    public UnderlinedTextLayer(String text, TextSymbol symbol, MapElement type) {
        super(text, symbol, type);
        // The underline color is semi-transparent white: its alpha is 170 out of 255.
        this.linePaint = MapGraphics.createPaint(AndroidGraphicFactory.INSTANCE.createColor(170, 255, 255, 255), 0, Style.FILL);
        float underlineHeight = (3.0f * symbol.getScreenDpi() / 160);
        // The stroke width is the height of the text plus 3 dp. A stroke this thick turns the line
        // into a band that sits behind the glyphs.
        linePaint.setStrokeWidth(paint.getTextHeight("00") + underlineHeight);
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (getPosition() == null || getText() == null) {
            return; // no position
        }
        int[] pos = computeTextPosition(zoomLevel, topLeftPoint);

        // draw white transparent line behind the text
        int yLine = pos[1] - (paint.getTextHeight("00") / 2);
        canvas
                .drawLine(pos[0], yLine, pos[0] + paint.getTextWidth(text), yLine, linePaint);

        // draw text normal
        super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }

}
