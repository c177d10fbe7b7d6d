/*
 * Converts between GeoCoord, the mapsforge LatLong and an Android Location by copying latitude and
 * longitude.
 */
package eu.alvavan.common.android.map.util;

import android.location.Location;

import eu.alvavan.common.geo.GeoCoord;

import org.mapsforge.core.model.LatLong;

public class LatLongUtils2 {

    public static GeoCoord toCoordinate(LatLong point) {
        return new GeoCoord(point.latitude, point.longitude);
    }

    public static LatLong toLatLong(GeoCoord point) {
        return new LatLong(point.getLat(), point.getLon());
    }

    /**
     * A null location gives null rather than throwing, so callers must check the result.
     */
    public static LatLong fromLocation(final Location location) {
        if (location != null) {
            return new LatLong(location.getLatitude(), location.getLongitude());
        } else {
            return null;
        }
    }
}
