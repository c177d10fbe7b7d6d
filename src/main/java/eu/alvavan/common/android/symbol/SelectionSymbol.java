package eu.alvavan.common.android.symbol;

import android.content.Context;
import android.graphics.Color;

import eu.alvavan.common.android.map.style.ExtendedStyle;
import eu.alvavan.common.geo.GeoCoord;

/**
 * Representation of the selection circle.
 * 
 */
public class SelectionSymbol extends Symbol {

    /**
     * MapStyle of the selection circle.
     */
    private ExtendedStyle style = null;

    /**
     * List of the standardized selection radi.
     * 
     */
    public enum SelectionRadius {
        /**
         * Radii are given in pixels and are read in the constructor through setRadius.
         */
        CIRCLE_1(10), CIRCLE_2(12), CIRCLE_3(25);

        /**
         * Constructor.
         * 
         * @param radius
         *            the radius in pixels
         */
        private SelectionRadius(float radius) {
            this.radius = radius;
        }

        /**
         * @return the radius
         */
        public float getRadius() {
            return radius;
        }

        /**
         * The radius in the current calculation scale.
         */
        private float radius;
    }

    /**
     * Constructor
     * 
     * @param context
     *            The applications context
     * @param scale
     *            used to scale the items depending on the map zoom factor.
     * @param position
     *            the position of the selected device
     * @param size
     *            the currently selected radius type
     */
    public SelectionSymbol(Context context, double scale, GeoCoord position,
            SelectionRadius size) {
        super("SelectionSymbol", "Selection Overlay Item", position, context);

        style = new ExtendedStyle();
        style.setRadius(size.getRadius());
        // The alpha byte comes from the style's alpha in hex and is placed before a fixed RGB
        // part; parseColor needs eight hex digits, so the alpha must give exactly two.
        String strColor = Integer.toHexString(style.getAlpha());
        int color = Color.parseColor("#" + strColor + "4d1b7b");
        style.setColor(color);
        style.setScale(scale);
    }

    /**
     * @return the style
     */
    public ExtendedStyle getStyle() {
        return style;
    }
}
