package eu.alvavan.common.spectrum;

import java.util.ArrayList;
import java.util.List;

/**
 * simple math implementation.
 */
public class Geometry {

    /**
     * rotate the points in the list around (0,0) and scale them
     *
     * @param points  list of points to transform
     * @param angle   rotation of the points around (0,0) in degrees
     * @param mmScale the scaling parameter
     * @return a new list of points rotated and scaled.
     */
    public static List<Point2> rotateAndScale(final List<Point2> points, final double angle, final double mmScale) {
        final List<Point2> rotatedPoints = new ArrayList<>();
        final double radians = Math.toRadians(angle);

        for (final Point2 point : points) {
            rotatedPoints.add(new Point2(
                    point.x * Math.cos(radians) - point.y * Math.sin(radians),
                    point.x * Math.sin(radians) + point.y * Math.cos(radians)));

        }
        // Points are rotated first and scaled afterwards; since scaling is uniform, the order does
        // not change the result.
        return scale(rotatedPoints, mmScale);
    }

    /**
     * scale up the points in the list
     *
     * @param points  list of points to scale
     * @param mmScale the scaling parameter
     * @return a scaled list.
     */
    private static List<Point2> scale(final List<Point2> points, final double mmScale) {
        final List<Point2> scaledPoints = new ArrayList<>();

        for (final Point2 point : points) {
            scaledPoints.add(new Point2(point.x * mmScale, point.y * mmScale));
        }

        return scaledPoints;
    }

    /**
     * clamp a value to the range [min,max].
     * @param value the value to clamp
     * @param min inclusive lower boundary
     * @param max inclusive upper boundary
     * @return min if value < min, else max if value > max, else value
     */
    public static double clamp(double value, final double min, final double max) {
        // If min is greater than max, a value below min returns min, so the result can lie above
        // max.
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * clamp a value to the range [min,max], inclusive boundaries.
     * @param index the value to clamp
     * @param min inclusive lower boundary
     * @param max inclusive upper boundary
     * @return min if value < min, else max if value > max, else value
     */
    public static int clampInt(int index, final int min, final int max) {
        if (index < min) {
            index = min;
        } else if (index > max) {
            index = max;
        }
        return index;
    }
}
