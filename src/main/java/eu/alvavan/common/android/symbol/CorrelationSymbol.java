package eu.alvavan.common.android.symbol;

import android.content.Context;

import eu.alvavan.common.android.resources.ResourceIds.ColorIds;
import eu.alvavan.common.android.map.point.MapPoint;
import eu.alvavan.common.android.map.style.MapStyle;
import eu.alvavan.common.android.model.calc.AppSettings;

/**
 * Representation of a correlation on the map.
 * 
 */
public class CorrelationSymbol extends Symbol {

	/**
	 * The correlation data.
	 */
	private MapPoint correlationData;

	private MapStyle style;

	/**
	 * Creates a CorrelationSymbol object.
	 * 
	 * @param symbolName
	 *            The name of the symbol.
	 * @param label
	 *            The label of the symbol.
	 * @param data
	 *            The correlation data.
	 * @param context
	 *            The context of the calling activity.
	 * @param scale
	 *            The map zoom level scale.
	 */
	CorrelationSymbol(String symbolName, String label, MapPoint data,
			Context context, double scale) {
		super(symbolName, label, data.getPosition(), context);
		this.correlationData = data;

		// The quality of the point is the value compared against the red threshold.
		double chartValue = data.getQuality();
		// select color
		int chartcolor = getContext().getResources().getColor(
				ColorIds.correlation_color_yellow);

		// A missing or empty "threshold_red" setting leaves the color yellow, and a setting that
		// is not a number makes parseDouble throw.
		String threshold = AppSettings.getStringSetting(context,
				"threshold_red");

		if (threshold != null && !threshold.isEmpty()
				&& chartValue >= Double.parseDouble(threshold)) {
			chartcolor = getContext().getResources().getColor(
					ColorIds.correlation_color_red);
		}

		style = new MapStyle();
		// The bearing of the point turns the symbol.
		style.setRotation(data.getBearing());
		style.setColor(chartcolor);
		style.setStrokeColor(chartcolor);
		// The scale is reduced to half a percent, e.g. a scale of 200 becomes 1.0.
		style.setScale(scale*0.005);
	}

	/**
	 * returns the correlation id.
	 * 
	 * @return the correlation id
	 */
	public Integer getCorrelationId() {
		return correlationData.getCorrelationId();
	}

	public MapStyle getStyle() {
		return style;
	}

}
