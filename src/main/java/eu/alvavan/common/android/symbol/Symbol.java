package eu.alvavan.common.android.symbol;

import android.content.Context;

import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.spectrum.Point2;

/**
 * Base class for representing symbols on the map.
 *
 */
public class Symbol {

    /**
	 * Offsets the symbol in x direction. This is used to move a symbol by some pixels.
	 */
	private int offsetX = 0;
	
	/**
	 * Offsets the symbol in y direction. This is used to move a symbol by some pixels.
	 */
	private int offsetY = 0;

    /**
     * Name of the symbol.
     */
    private String symbolName;
    /**
     * Label of the symbol.
     */
    private String label;

    /**
     * The symbol's map location.
     */
    private GeoCoord mapItem;

    /**
     * The Application context.
     */
    private Context context;

    /**
     * Screen dpi.
     */
    private int screenDpi;


    /**
     * Creates a Symbol.
     *
     * @param symbolName
     *            The name of the symbol.
     * @param label
     *            The label of the symbol.
     * @param mapItem
     *            The map location of the symbol.
     * @param context
     *            The context of the calling activity.
     */
    public Symbol(String symbolName, String label, GeoCoord mapItem, Context context) {
        this.symbolName = symbolName;
        this.label = label;
        this.mapItem = mapItem;
        this.context = context;
        // The screen dpi is read once, so later density changes are not picked up.
        screenDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Gets the call context.
     *
     * @return The call context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Gets the symbol's map location.
     *
     * @return The symbol's map location.
     */
    public GeoCoord getMapItem() {
        return mapItem;
    }

    /**
     * Scales the given point by the screen dpi, in place.
     */
    public Point2 toPixels(Point2 position) {
        // Multiplies by the raw dpi rather than a density ratio, e.g. (5, 0) at 320 dpi becomes
        // (1600, 0).
        position.x = screenDpi * position.x;
        position.y = screenDpi * position.y;

        return position;
    }

    /**
	 * @return the offsetX
	 */
	public int getOffsetX() {
		return offsetX;
	}

	/**
	 * @return the offsetY
	 */
	public int getOffsetY() {
		return offsetY;
	}

	/**
	 * @param offsetX the offsetX to set
	 */
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	/**
	 * @param offsetY the offsetY to set
	 */
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public void setMapItem(GeoCoord mapItem) {
		this.mapItem = mapItem;		
	}

	public int getScreenDpi() {
		return screenDpi;
	}



}
