package eu.alvavan.common.geo;

import eu.alvavan.common.geo.util.GeoCalculator;

import java.io.Serializable;

/**
 * Immutable pair of latitude and longitude values in degrees.
 */
public final class GeoCoord implements GeoPoint, Serializable {
    public static final GeoCoord ORIGIN = new GeoCoord(0, 0);

    /**
     * Returns the same instance when it already is a GeoCoord, avoiding a copy, since instances
     * are not changed after construction.
     */
    public static GeoCoord fromGeoPoint(GeoPoint point) {
        if (point instanceof GeoCoord) {
            return (GeoCoord) point;
        } else {
            return new GeoCoord(point.getLat(), point.getLon());
        }
    }

    private double lat;
    private double lon;

    private GeoCoord() {
    }

    /**
     * Creates a {@link GeoCoord} from double values in degrees. The latitude is passed through
     * {@link GeoCalculator#clampLatitude(double)} and the longitude through
     * {@link GeoCalculator#normalizeLongitude(double)}.
     *
     * @param lat The latitude.
     * @param lon The longitude.
     * @throws IllegalArgumentException when any argument is {@code NaN}
     */
    public GeoCoord(double lat, double lon) {
        // NaN is rejected because clamping and normalizing cannot produce a meaningful value from
        // it.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw new IllegalArgumentException("Invalid coordinates: lat=" + lat + " lon=" + lon);
        }
        this.lat = GeoCalculator.clampLatitude(lat);
        this.lon = GeoCalculator.normalizeLongitude(lon);
    }

    /**
     * Creates a {@link GeoCoord} from a pair of coordinates given in microdegrees (10<sup>-6</sup> degrees).
     *
     * @param intLat The latitude in microdegrees.
     * @param intLon The longitude in microdegrees.
     */
    public GeoCoord(int intLat, int intLon) {
        this.lat = ((double) intLat) / 1000000d;
        this.lon = ((double) intLon) / 1000000d;
    }


    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLon() {
        return lon;
    }

    public int getLatMicro() {
        // Truncates toward zero, e.g. 47.1234567 degrees gives 47123456, so a round trip through
        // microdegrees can lose up to one unit.
        return (int) (lat * 1e+6);
    }

    public int getLonMicro() {
        return (int) (lon * 1e+6);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GeoCoord other = (GeoCoord) obj;
        return (Double.doubleToLongBits(lat) == Double.doubleToLongBits(other.lat) &&
                Double.doubleToLongBits(lon) == Double.doubleToLongBits(other.lon));
    }

    /**
     * @param other The coordinate to compare with.
     * @return {@code true} when coordinates are within a 10^-6 area each (approx. 111 mm)
     */
    public boolean isNear(GeoCoord other) {
        // The difference must be strictly below one microdegree on both axes; across the 180
        // degree meridian points at -179.9999999 and 179.9999999 count as far apart.
        return Math.abs(lat - other.lat) < 0.000001 &&
                Math.abs(lon - other.lon) < 0.000001;
    }

    /**
     * Checks if the given {@link GeoCoord} describes the point at latitude 0 and longitude 0.
     *
     * @return {@code true} for the origin, otherwise {@code false}.
     */
    public boolean isOrigin() {
        return lat == 0D && lon == 0D;
    }

    @Override
    public String toString() {
        return "GeoCoord [lat=" + lat + ", lon=" + lon + "]";
    }
}
