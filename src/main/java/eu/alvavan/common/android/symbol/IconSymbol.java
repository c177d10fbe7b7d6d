package eu.alvavan.common.android.symbol;

import android.content.Context;
import android.graphics.drawable.Drawable;

import eu.alvavan.common.android.map.style.MapStyle;
import eu.alvavan.common.geo.GeoCoord;

/**
 * A symbol drawn as a single drawable, with a style that carries only the map scale.
 */
public class IconSymbol extends Symbol {

	/**
	 * Style of the icon.
	 */
	private MapStyle style = new MapStyle();

	/**
	 * Constructor.
	 * 
	 * @param symbolName
	 *            The name of the symbol.
	 * @param position
	 *            The position of the symbol.
	 * @param context
	 *            The context of the calling activity.
	 * @param scale
	 *            The map zoom level scale.
	 * @param imageResource
	 *            A draw able resource
	 */
	public IconSymbol(String symbolName, GeoCoord position, Context context,
			double scale, int imageResource) {
		super(symbolName, "", position, context);
		style.setScale(scale);
		// This runs after super, because loading the icon needs the context that super stores.
		icon = loadIcon(imageResource);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param symbolName
	 *            The name of the symbol.
	 * @param position
	 *            The position of the symbol.
	 * @param context
	 *            The context of the calling activity.
	 * @param scale
	 *            The map zoom level scale.
	 * @param imageResource
	 *            A pre defined drawable object
	 */
	public IconSymbol(String symbolName, GeoCoord position, Context context,
			double scale, Drawable imageResource) {
		super(symbolName, "", position, context);
		style.setScale(scale);
		this.icon = imageResource;
	}

	/**
	 * Icon for the map overlay item.
	 */
	private Drawable icon;

	/**
	 * @param resourceId
	 *            Set image resource for the symbol icon.
	 */
	public void setIconResource(int resourceId) {
		this.icon = loadIcon(resourceId);
	}

	/**
	 * @return Image resource for the symbol icon.
	 */
	public Drawable getIcon() {
		return this.icon;
	}

	/**
	 * Loads icon from resource.
	 * 
	 * @param resourceId
	 *            The found resource id for the icon.
	 * @return The loaded icon.
	 */
	private Drawable loadIcon(int resourceId) {
		// An unknown resource id makes getDrawable throw rather than return null.
		return getContext().getResources().getDrawable(resourceId);

	}
}
