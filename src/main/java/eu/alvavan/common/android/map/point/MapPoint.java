package eu.alvavan.common.android.map.point;

import eu.alvavan.common.geo.GeoCoord;

/**
 * Immutable map point. The latitude and longitude are stored apart from the GeoCoord, and nothing
 * here checks that they match it.
 */
public class MapPoint {

    private final double latitude;
    private final double longitude;
    private final GeoCoord position;
    private final int sequence;

    public MapPoint(int sequence, GeoCoord position, double latitude, double longitude) {
        this.sequence = sequence;
        this.position = position;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getSequence() {
        return sequence;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public GeoCoord getPosition() {
        return position;
    }
}
