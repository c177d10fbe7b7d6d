package eu.alvavan.common.android.symbol;

import android.content.Context;
import android.graphics.drawable.Drawable;

import eu.alvavan.common.geo.GeoCoord;

/**
 * An icon symbol for a deployed device, carrying its kind and variant ids. Both constructors store
 * the same fields and differ only in how the icon is supplied.
 */
public class DeploymentSymbol extends IconSymbol {
	/**
	 * The category of which the device is
	 */
	private int kindId;
	/**
	 * The variant type of the device
	 */
	private int variantId;

	/**
	 * Constructor.
	 * 
	 * @param kind
	 *            the device kind
	 * @param id
	 *            id of the device variant
	 * @param position
	 *            The position of the symbol.
	 * @param context
	 *            The context of the calling activity.
	 * @param scale
	 *            The map zoom level scale.
	 * @param imageResource
	 *            A draw able resource for the icon
	 */
	public DeploymentSymbol(int kind, int id, GeoCoord position,
			Context context, double scale, int imageResource) {
		// This one takes a drawable resource id, which the base class loads from resources.
		super("DeploymentSymbol", position, context, scale, imageResource);
		kindId = kind;
		variantId = id;
	}

	/**
	 * Constructor.
	 * 
	 * @param kind
	 *            the device kind
	 * @param id
	 *            id of the device variant
	 * @param position
	 *            The position of the symbol.
	 * @param context
	 *            The context of the calling activity.
	 * @param scale
	 *            The map zoom level scale.
	 * @param imageResource
	 *            A drawable object as icon. This can be a BitmapDrawable object
	 */
	public DeploymentSymbol(int kind, int id, GeoCoord position,
			Context context, double scale, Drawable imageResource) {
		// This one takes an already built drawable, which is used as given without loading.
		super("DeploymentSymbol", position, context, scale, imageResource);
		kindId = kind;
		variantId = id;
	}

	/**
	 * Get the variant ID.
	 * 
	 * @return the ID of the variant.
	 */
	public int getVariantId() {
		return variantId;
	}

	/**
	 * Get the kind of the device.
	 * 
	 * @return the kind ID of the device.
	 */
	public int getKindId() {
		return kindId;
	}
}
