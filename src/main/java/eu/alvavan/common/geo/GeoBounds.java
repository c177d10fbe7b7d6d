package eu.alvavan.common.geo;

import eu.alvavan.common.geo.util.GeoCalculator;

/**
 * Rectangular area between a south-west and a north-east coordinate. Operations do not modify
 * the instance but return new objects.
 */
public class GeoBounds {

    private GeoCoord southWest;

    private GeoCoord northEast;

    /**
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * Creates a {@link GeoBounds} covering from the <code>southWest</code> to the
     * <code>northEast</code> coordinates.
     *
     * @param southWest The southwest coordinate.
     * @param northEast The northeast coordinate.
     */
    public GeoBounds(GeoPoint southWest, GeoPoint northEast) {
        this.southWest = GeoCoord.fromGeoPoint(southWest);
        this.northEast = GeoCoord.fromGeoPoint(northEast);
    }

    /**
     * Creates a {@link GeoBounds} covering from the <code>southWest</code> to the
     * <code>northEast</code> coordinates.
     *
     * @param swLat The south-west components latitude in degrees.
     * @param swLon The south-west components longitude in degrees.
     * @param neLat The north-east components latitude in degrees.
     * @param neLon The north-east components longitude in degrees.
     */
    public GeoBounds(double swLat, double swLon, double neLat, double neLon) {
        this.southWest = new GeoCoord(swLat, swLon);
        this.northEast = new GeoCoord(neLat, neLon);
    }

    /**
     * When the east longitude is smaller than the west longitude, the bounds cross the 180 degree
     * meridian and 360 is added to the difference.
     *
     * @return The width in degrees from west to east.
     */
    public double getWidth() {
        // For example, west 170 and east -170 gives a difference of -340, which becomes a width of
        // 20. West -170 and east 170 gives a width of 340.
        double widthDegrees = northEast.getLon() - southWest.getLon();
        if (widthDegrees < 0) {
            widthDegrees += 360;
        }
        return widthDegrees;
    }

    /**
     * @return The height in degrees from south to north.
     */
    public double getHeight() {
        return northEast.getLat() - southWest.getLat();
    }

    /**
     * Calculates the approximate area in m<sup>2</sup> of this {@link GeoBounds} object. The
     * approximation uses the center latitude values to approximate distances for longitudes.
     *
     * @return The approximate area in meters.
     */
    public double getAreaMeters() {
        // Scales longitude by the center latitude, so the result grows less accurate for tall
        // bounds.
        return GeoCalculator.latitudeDegreesToMeters(getHeight()) * GeoCalculator.longitudeDegreesToMeters(getWidth(), (northEast.getLat() + southWest.getLat()) * 0.5);
    }

    /**
     * Calculates an approximation of the center of this {@link GeoBounds}. It will calculate the
     * direct point between south and north and between west and east, independent of an actual
     * shortest distance on a spherical surface.
     *
     * @return The center.
     */
    public GeoCoord getCenter() {
        double centerLat = (northEast.getLat() + southWest.getLat()) * 0.5;
        // Plain average; for bounds crossing the meridian (west 170, east -170) this gives 0
        // instead of 180.
        double centerLon = (northEast.getLon() + southWest.getLon()) * 0.5;
        return new GeoCoord(centerLat, centerLon);
    }

    /**
     * @return The coordinate of the south-west corner.
     */
    public GeoCoord getSouthWest() {
        return southWest;
    }

    /**
     * @return The coordinate of the north-east corner.
     */
    public GeoCoord getNorthEast() {
        return northEast;
    }

    /**
     * @return the latitude of the south-west corner
     */
    public double getSouth() {
        return southWest.getLat();
    }

    /**
     * @return the latitude of the north-east corner
     */
    public double getNorth() {
        return northEast.getLat();
    }

    /**
     * @return the longitude of the south-west corner
     */
    public double getWest() {
        return southWest.getLon();
    }

    /**
     * @return the longitude of the north-east corner
     */
    public double getEast() {
        return northEast.getLon();
    }

    /**
     * Checks if the given point is contained within the {@link GeoBounds}. Points on the borders
     * are contained. Bounds whose west longitude is greater than their east longitude are treated
     * as crossing the 180 degree meridian.
     *
     * @param test The point to check.
     * @return {@code true} if contained.
     */
    public boolean contains(GeoPoint test) {
        final boolean northSouth = southWest.getLat() <= test.getLat() && northEast.getLat() >= test.getLat();
        final boolean eastWest;
        // Normal case: the longitude must lie between west and east, borders included.
        if (southWest.getLon() <= northEast.getLon()) {
            eastWest = southWest.getLon() <= test.getLon() && northEast.getLon() >= test.getLon();
        } else {
            // Wrapped case: the point matches on either side of the 180 degree meridian, e.g. west
            // 170 and east -170 contains 175 and -175.
            eastWest = (southWest.getLon() <= test.getLon() && test.getLon() <= 180) || (-180 <= test.getLon() && test.getLon() <= northEast.getLon());
        }
        return northSouth && eastWest;
    }

    /**
     * Creates a new {@link GeoBounds} setting new instances for {@link #southWest} and
     * {@link #northEast}.
     *
     * @return A new instance of this class holding a copy of the coordinate objects.
     */
    public GeoBounds copy() {
        return new GeoBounds(new GeoCoord(southWest.getLat(), southWest.getLon()),
                new GeoCoord(northEast.getLat(), northEast.getLon()));
    }

    @Override
    public String toString() {
        return "SW: " + this.southWest.getLat() + ", " + this.southWest.getLon() + " - NE: "
                + this.northEast.getLat() + ", " + this.northEast.getLon();
    }

    /**
     * Returns new bounds whose south-west corner is moved {@code amount} meters south and west and
     * whose north-east corner is moved {@code amount} meters north and east.
     * <b>NOTE:</b> The implementation does not track moves across the poles.
     *
     * @param amount The amount of meters to extend the {@link GeoBounds} by.
     * @return The new {@link GeoBounds} instance with extended values, or this instance for 0.
     * @throws IllegalArgumentException when {@code amount} is negative
     */
    public GeoBounds expand(double amount) {
        if (amount == 0) {
            return this;
        }
        if (amount < 0) {
            throw new IllegalArgumentException("extend operation does not accept negative values");
        }
        final double latDegValue = GeoCalculator.metersToLatitudeDegrees(amount);
        // for longitude calculation, choose center latitude
        final double lonDegValue = GeoCalculator.metersToLongitudeDegrees(amount, 0.5 * (southWest.getLat() + northEast.getLat()));

        // Latitude overshoot is clamped and longitude is normalized by the GeoCoord constructor,
        // so expanding past a pole flattens there.
        final GeoCoord sw = new GeoCoord(southWest.getLat() - latDegValue, southWest.getLon() - lonDegValue);
        final GeoCoord ne = new GeoCoord(northEast.getLat() + latDegValue, northEast.getLon() + lonDegValue);
        return new GeoBounds(sw, ne);
    }

    /**
     * Subtracts the given argument from the current instance and returns a 4-element array of
     * remaining parts in the order <i>east, north, west, south</i>; parts that do not exist are
     * {@code null}. When the argument contains both corners of this instance, all elements are
     * {@code null}. When the bounds do not intersect, the first element holds a copy of this
     * instance.
     *
     * @param argument The object to subtract.
     * @return An array with the result
     */
    public GeoBounds[] subtract(GeoBounds argument) {
        final GeoBounds[] result = new GeoBounds[4];
        // Full cover means nothing is left; all four slots stay null.
        if (argument.contains(this.southWest) && argument.contains(this.northEast)) {
            return result;
        }
        final GeoCoord overlapCorner = new GeoCoord(Math.max(this.getSouth(), argument.getSouth()), Math.max(this.getWest(), argument.getWest()));
        if (!this.intersects(argument) && !(this.contains(overlapCorner) && argument.contains(overlapCorner))) {
            result[0] = this.copy();
            return result;
        }
        // 1. slice the east part
        if (this.getEast() > argument.getEast() && this.getWest() < argument.getEast()) {
            final double newSouth = Math.max(this.getSouth(), argument.getSouth());
            final double newEast = this.getEast();
            final double newWest = argument.getEast();
            final double newNorth = Math.min(this.getNorth(), argument.getNorth());
            result[0] = new GeoBounds(newSouth, newWest, newNorth, newEast);
        }
        // 2. slice the north part
        if (this.getNorth() > argument.getNorth() && this.getSouth() < argument.getNorth()) {
            final double newWest = this.getWest();
            final double newSouth = argument.getNorth();
            final double newEast = this.getEast();
            final double newNorth = this.getNorth();
            result[1] = new GeoBounds(newSouth, newWest, newNorth, newEast);
        }
        // 3. slice the west part
        if (this.getWest() < argument.getWest() && this.getEast() > argument.getWest()) {
            final double newSouth = Math.max(this.getSouth(), argument.getSouth());
            final double newWest = this.getWest();
            final double newNorth = Math.min(this.getNorth(), argument.getNorth());
            final double newEast = argument.getWest();
            result[2] = new GeoBounds(newSouth, newWest, newNorth, newEast);
        }
        // 4. slice the south part
        if (this.getSouth() < argument.getSouth() && this.getNorth() > argument.getSouth()) {
            final double newWest = this.getWest();
            final double newEast = this.getEast();
            final double newNorth = argument.getSouth();
            final double newSouth = this.getSouth();
            result[3] = new GeoBounds(newSouth, newWest, newNorth, newEast);
        }
        return result;
    }

    /**
     * Returns {@code true} if the given instance has at least one corner inside this instance.
     *
     * @param bnd The instance to compare for.
     * @return {@code true} when at least one corner of {@code bnd}, southwest, northeast,
     * northwest or southeast, lies inside this instance.
     */
    public boolean intersects(GeoBounds bnd) {
        // Only the corners of bnd are tested, so a cross-shaped overlap where no corner of bnd
        // lies inside this instance, e.g. a tall thin bnd crossing a wide flat one, gives false.
        return this.contains(bnd.getSouthWest())
                || this.contains(bnd.getNorthEast())
                || this.contains(new GeoCoord(bnd.getNorth(), bnd.getWest()))
                || this.contains(new GeoCoord(bnd.getSouth(), bnd.getEast()));
    }

    @Override
    public int hashCode() {
        // Hash combines both corners, consistent with equals comparing both.
        return (this.northEast.hashCode() + 31) * 31 + this.southWest.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof GeoBounds))
            return false;
        GeoBounds other = (GeoBounds) obj;
        if (!this.northEast.equals(other.northEast))
            return false;
        if (!this.southWest.equals(other.southWest))
            return false;
        return true;
    }

    /**
     * @return {@code true} when the width or the height is not positive.
     */
    public boolean isEmpty() {
        // Height at zero or below covers inverted and degenerate bounds; width follows getWidth's
        // wrap handling.
        return this.getWidth() <= 0 || this.getHeight() <= 0;
    }

    /**
     * @return approx. width in meters
     */
    public double getWidthMeters() {
        return GeoCalculator.longitudeDegreesToMeters(getWidth(), 0.5 * (northEast.getLat() + southWest.getLat()));
    }

    /**
     * @return approx. height in meters
     */
    public double getHeightMeters() {
        return GeoCalculator.latitudeDegreesToMeters(getHeight());
    }
}
