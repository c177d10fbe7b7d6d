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
	 * Id of the correlation this marker shows.
	 */
	private int correlationId;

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
				CorrelationLeakSymbol.pickMarker(context, mapPoint.getQuality()));
		correlationId = mapPoint.getCorrelationId();
	}

	/**
	 * Select a correct image based on the correlation quality.
	 * 
	 * @param context
	 * 			Application context
	 * @param value
	 *            Quality of the correlation.
	 * @return Resource ID of the correct marker picture.
	 */
	private static int pickMarker(Context context, double value) {
		// This is the same threshold rule as CorrelationSymbol, and both read the point's
		// quality, so color and marker agree.
		String threshold = AppSettings.getStringSetting(context,
				"threshold_red");
		if (threshold != null && !threshold.isEmpty() && 
				value >= Double.parseDouble(threshold)) {
			return DrawableIds.marker_leak_red;
		}
		return DrawableIds.marker_leak_yellow;
	}

	/**
	 * Returns the id of the correlation this marker shows.
	 * 
	 * @return The correlation id.
	 */
	public int getCorrelationId() {
		return correlationId;
	}
}
