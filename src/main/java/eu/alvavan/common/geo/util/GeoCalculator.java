/*
 * Static helpers for positions on a sphere of radius 6378137 m, taking GeoPoint inputs in degrees
 * and returning GeoCoord results. distance and intermediatePoint follow the great circle, while
 * bearing and destination follow a rhumb line of constant heading, so the two kinds of path
 * generally differ. midpoint works in integer microdegrees, and the rest convert between meters
 * and degrees or keep coordinates in range.
 */
package eu.alvavan.common.geo.util;

import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;

public class GeoCalculator {

    public static double distance(GeoPoint gp1, GeoPoint gp2) {
        double deltaLatitude = Math.toRadians(gp2.getLat() - gp1.getLat());
        double deltaLongitude = Math.toRadians(gp2.getLon() - gp1.getLon());
        double lat1, lat2;
        double temp, dist = 0, RadiusE = 6378137;
        // haversine formula
        lat1 = Math.toRadians(gp1.getLat());
        lat2 = Math.toRadians(gp2.getLat());
        temp = Math.pow(Math.sin(deltaLatitude / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(deltaLongitude / 2), 2);
        // atan2 of sqrt(a) and sqrt(1-a) gives half the central angle; for example, two equator
        // points 1 degree apart come out at about 111319 m.
        dist = Math.atan2(Math.sqrt(temp), Math.sqrt(1 - temp));
        dist = 2 * RadiusE * dist;
        return dist;
    }

    public static double bearing(GeoPoint gp1, GeoPoint gp2) {
        double lat1, lat2, lon1,  deltaLon, deltaPsi;
        // rhumb line bearing
        lat1 = Math.toRadians(gp1.getLat());
        lon1 = Math.toRadians(gp1.getLon());
        lat2 = Math.toRadians(gp2.getLat());
        deltaLon = Math.toRadians(gp2.getLon()) - lon1;
        // Wraps the longitude gap into ±180° so the course crosses the antimeridian the short way:
        // going from 170° to -170° gives +20°, not -340°.
        if (Math.abs(deltaLon) > Math.PI) {
            if (deltaLon > 0) {
                deltaLon = -(2 * Math.PI - deltaLon);
            } else {
                deltaLon = (2 * Math.PI + deltaLon);
            }
        }

        // quick mercator calculation
        double deltaMer = Math.log(Math.tan(lat2 / 2 + Math.PI / 4) / Math.tan(lat1 / 2 + Math.PI / 4));
        deltaPsi = deltaMer;

        // atan2(east, north) measures clockwise from north, and adding 360 then taking % 360 maps
        // it into [0, 360), so due east is 90 and due south is 180.
        double bearing = (Math.toDegrees(Math.atan2(deltaLon, deltaPsi)) + 360) % 360;
        return bearing;
    }

    public static GeoCoord destination(GeoPoint gpFrom, double distance, double bearing) {
        double R = 6378137;
        double lat1 = Math.toRadians(gpFrom.getLat());
        double lon1 = Math.toRadians(gpFrom.getLon());
        // Angular distance in radians; distance is in meters.
        double distDiv = distance / R;
        double bearingR = Math.toRadians(bearing);
        double lat2, lon2;

        // Latitude is simple, stay along the longitudinal axis
        double deltaLat = distDiv * Math.cos(bearingR);
        double q = Math.tan(lat1 / 2 + Math.PI / 4);
        double p = Math.tan((lat1 + deltaLat) / 2 + Math.PI / 4);
        // Ratio of latitude change to stretched (mercator) latitude change.
        // On an east-west course this is 0/0, so fall back to cos(lat1)
        double stretch = deltaLat / Math.log(p / q);
        if (Double.isNaN(stretch)) {
            stretch = Math.cos(lat1);
        }
        // Dividing by the stretch makes the same east-west distance cover more longitude at higher
        // latitudes.
        double deltaLon = distDiv * Math.sin(bearingR) / stretch;

        lat2 = lat1 + deltaLat;
        lon2 = lon1 + deltaLon;

        // Prevent lattitude overflow as a safety net, if we go over the top of
        // the mercator, just fold it back and leave the longitude alone
        if (Math.abs(lat2) > (Math.PI / 2)) {
            if (lat2 > 0) {
                // For example, 95° folds back to 85°.
                lat2 = Math.PI - lat2;
            } else {
                lat2 = -(Math.PI - lat2);
            }
        }

        // Wraps eastward overflow, so 190° becomes -170°.
        lon2 = (lon2 + Math.PI) % (2 * Math.PI) - Math.PI;

        lat2 = Math.toDegrees(lat2);
        lon2 = Math.toDegrees(lon2);

        return new GeoCoord(lat2, lon2);
    }


    public static GeoCoord intermediatePoint(GeoPoint startpoint, GeoPoint endpoint, double currentDistance, double distance) {
        // currentDistance is the distance to the desired point and distance is the total distance
        double centralAngle;
        double lat1 = Math.toRadians(startpoint.getLat());
        double lon1 = Math.toRadians(startpoint.getLon());
        double lat2 = Math.toRadians(endpoint.getLat());
        double lon2 = Math.toRadians(endpoint.getLon());

        // centralAngle comes from the supplied distance, not from the points, so distance should
        // be their great-circle distance. A fraction of 0 yields the start and 1 the end; a
        // distance of 0 makes sin(centralAngle) zero and the result NaN.
        double fraction = currentDistance / distance;
        double R = 6378137;
        centralAngle = distance / R;

        double A = Math.sin((1 - fraction) * centralAngle) / Math.sin(centralAngle);
        double B = Math.sin(fraction * centralAngle) / Math.sin(centralAngle);

        // Blends the two endpoints as 3D unit vectors, then converts the blend back to latitude
        // and longitude.
        double x = A * Math.cos(lat1) * Math.cos(lon1) + B * Math.cos(lat2) * Math.cos(lon2);
        double y = A * Math.cos(lat1) * Math.sin(lon1) + B * Math.cos(lat2) * Math.sin(lon2);
        double z = A * Math.sin(lat1) + B * Math.sin(lat2);

        double lat3 = Math.atan2(z, Math.sqrt(x * x + y * y));
        double lon3 = Math.atan2(y, x);

        double lat4 = Math.toDegrees(lat3);
        double lon4 = Math.toDegrees(lon3);
        return new GeoCoord(lat4, lon4);
    }


    public static double metersToLongitudeDegrees(double meters, double latitudeDegrees) {
        // The constant equals 2π·6378137, the circumference in meters; for example, 1000 m at
        // latitude 60 (cos 0.5) is about 0.018° of longitude.
        return meters * 360 / (4.007501668557849E7D * Math.cos(Math.toRadians(latitudeDegrees)));
    }

    public static double longitudeDegreesToMeters(double degrees, double latitudeDegrees) {
        return degrees / 360 * 2 * Math.PI * 6.378137E6 * Math.cos(Math.toRadians(latitudeDegrees));
    }

    public static GeoCoord midpoint(GeoCoord a, GeoCoord b) {
        // Plain average of integer microdegrees; the sum of two in-range values fits in an int.
        int lat = (a.getLatMicro() + b.getLatMicro()) / 2;

        // if delta longitude spans more than 180 degrees, correct for that by adding 180 degrees
        int lon = (a.getLonMicro() + b.getLonMicro()) / 2;
        // An average more than 90° from a's longitude means the pair straddles the antimeridian:
        // 170° and -170° average to 0, which is shifted to 180°.
        if (Math.abs(lon - a.getLonMicro()) > 90000000) {
            lon += 180000000;
            if (lon > 180000000) {
                lon -= 360000000;
            }
        }

        return new GeoCoord(lat, lon);
    }


    /**
     * Ensures latitude stays within -90/90 range.
     */
    public static double clampLatitude(double latitude) {
        if (latitude > 90) {
            latitude = 90;
        } else if (latitude < -90) {
            latitude = -90;
        }
        return latitude;
    }

    /**
     * Normalizes longitudes to -180/180 range.
     */
    public static double normalizeLongitude(double longitude) {
        // Results lie in (-180, 180], so -190 becomes 170 and -180 becomes 180.
        while (longitude <= -180) {
            longitude += 360;
        }
        while (longitude > 180) {
            longitude -= 360;
        }
        return longitude;
    }
    public static double metersToLatitudeDegrees(double meters) {
        // One degree of latitude is about 111319 m on this sphere.
        return meters * 360 / (4.007501668557849E7D);
    }

    public static double latitudeDegreesToMeters(double degrees) {
        return degrees / 360 * 2 * Math.PI * 6.378137E6;
    }
}
