package eu.alvavan.common.android.symbol;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import eu.alvavan.common.android.map.point.MapPoint;
import eu.alvavan.common.spectrum.Point2;

/**
 * A correlation leak symbol that is not placed on a pipe.
 *
 */
public class CorrLeakNoPipeSymbol extends CorrelationSymbol {

	/**
	 * Constructor.
	 *
	 * @param position
	 *            The data for this point.
	 * @param context
	 *            The application's context.
	 * @param scale
	 *            The map zoom level scale.
	 */
	public CorrLeakNoPipeSymbol(MapPoint position, Context context,
			double scale) {
		super("CorrLeakNoPipe", "", position, context, scale);
	}

	/**
	 * A new list is built on each call, with fresh points that toPixels scales once each.
	 */
	public List<Point2> getLeakPoints() {
		// The order of these points is kept as given; they are not sorted.
		return Arrays.asList(toPixels(new Point2(5, 0)),
				toPixels(new Point2(0, -9)), toPixels(new Point2(8, 0)),
				toPixels(new Point2(-12, -12)), toPixels(new Point2(-14, 12)),
				toPixels(new Point2(9, 0)), toPixels(new Point2(0, 15)),
				toPixels(new Point2(-5, 0)), toPixels(new Point2(10, 10)),
				toPixels(new Point2(9, -10)), toPixels(new Point2(-5, 0)),
				toPixels(new Point2(0, -7)));
	}
}
