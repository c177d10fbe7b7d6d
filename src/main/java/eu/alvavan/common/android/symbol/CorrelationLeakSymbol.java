package eu.alvavan.common.android.symbol;

import android.content.Context;

import eu.alvavan.common.android.resources.ResourceIds.DrawableIds;
import eu.alvavan.common.android.map.point.MapPoint;
import eu.alvavan.common.android.model.calc.AppSettings;

/**
 * A leak marker on the map based on correlation results.
 * 
 */
public class CorrelationLeakSymbol extends IconSymbol {

	/**
	 * Level of the leak depending on the correlation level.
	 */
	private int level;

	/**
	 * Creates a CorrelationLeakSymbol object.
	 * 
	 * @param mapPoint
	 *            The data for this point
	 * @param context
	 *            The context of the calling activity.
	 * @param scale
	 *            The map zoom level scale.
	 */
	public CorrelationLeakSymbol(MapPoint mapPoint, Context context, double scale) {
		super("CorrelationLeakSymbol", mapPoint.getPosition(), context, scale,
				CorrelationLeakSymbol.pickMarker(context, mapPoint.getLatitude()));
		// The level is taken from the point's sequence number and not from the correlation value.
		level = mapPoint.getSequence();
	}

	/**
	 * Select a correct image based on the level.
	 * 
	 * @param context
	 * 			Application context
	 * @param value
	 *            Level of data set.
	 * @return Resource ID of the correct marker picture.
	 */
	private static int pickMarker(Context context, double value) {
		// This is the same threshold rule as CorrelationSymbol, and both read the point's
		// latitude, so color and marker agree.
		String threshold = AppSettings.getStringSetting(context,
				"threshold_red");
		if (threshold != null && !threshold.isEmpty() && 
				value >= Double.parseDouble(threshold)) {
			return DrawableIds.marker_leak_red;
		}
		return DrawableIds.marker_leak_yellow;
	}

	/**
	 * Returns the level depending on correlation value.
	 * 
	 * @return The level value of the leak.
	 */
	public int getLevel() {
		return level;
	}
}
