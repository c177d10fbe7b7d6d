/*
 * Holds one correlation's map data in final fields set once by the constructor and read through
 * getters. No value is checked, so a null position or any quality or bearing passes through
 * exactly as given.
 */
package eu.alvavan.common.android.map.point;

import eu.alvavan.common.geo.GeoCoord;

/**
 * Immutable map point of a correlation: its id, position, quality and bearing.
 */
public class MapPoint {

    private final double quality;
    private final double bearing;
    private final GeoCoord position;
    private final int correlationId;

    public MapPoint(int correlationId, GeoCoord position, double quality, double bearing) {
        this.correlationId = correlationId;
        this.position = position;
        this.quality = quality;
        this.bearing = bearing;
    }

    public int getCorrelationId() {
        return correlationId;
    }

    public double getQuality() {
        return quality;
    }

    public double getBearing() {
        return bearing;
    }

    public GeoCoord getPosition() {
        return position;
    }
}
