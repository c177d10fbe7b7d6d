package eu.alvavan.common.geo;

import java.util.Comparator;

/**
 * A pair of latitude and longitude values encoded in floating point as degrees.
 *
 */
public interface GeoPoint {
    /**
     * order by latitude
     */
    public static final Comparator<GeoPoint> LAT_ORDER = new Comparator<GeoPoint>() {

        @Override
        public int compare(GeoPoint left, GeoPoint right) {
            // Double.compare orders NaN last and -0.0 before 0.0, unlike the < operator.
            return Double.compare(left.getLat(), right.getLat());
        }
    };

    /**
     * order by longitude
     */
    public static final Comparator<GeoPoint> LON_ORDER = new Comparator<GeoPoint>() {

        @Override
        public int compare(GeoPoint left, GeoPoint right) {
            return Double.compare(left.getLon(), right.getLon());
        }
    };


    /**
     * @return floating point representation of latitude in degrees
     */
    double getLat();

    /**
     * @return floating point representation of longitude in degrees
     */
    double getLon();

}
