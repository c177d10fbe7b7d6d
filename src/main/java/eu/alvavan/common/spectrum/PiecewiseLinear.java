/*
 * Evaluates a function given as a table of (x, y) points. Between neighbouring points it
 * interpolates linearly, and outside the table it holds the first or last y. The constructor
 * checks the table once so that valueAt can walk it in order. A single point gives a constant
 * function.
 */
package eu.alvavan.common.spectrum;

import java.util.Arrays;

public class PiecewiseLinear implements ValueFunction {

    private final double[][] points;

    public PiecewiseLinear(final double[][] points) {
        if(points.length == 0) {
            throw new IllegalArgumentException("at least one point required");
        }

        if(points[0].length != 2) {
            throw new IllegalArgumentException("point dimension must be 2");
        }

        double lastX = points[0][0];

        for(int i = 1; i < points.length; i++) {
            if(points[i].length != 2) {
                throw new IllegalArgumentException("point dimension must be 2");
            }

            final double currX = points[i][0];

            // Strict increase keeps x1 - x0 in valueAt nonzero.
            if(currX <= lastX) {
                throw new IllegalArgumentException("x must be strictly monotonically increasing");
            }

            lastX = currX;
        }

        // The caller's array is kept by reference, not copied.
        this.points = points;
    }

    @Override
    public double valueAt(double x) {
        if(Double.isNaN(x)) {
            throw new IllegalArgumentException("x is NaN");
        }

        double x0 = points[0][0];
        double y0 = points[0][1];

        if (x <= x0) {
            return y0;
        }

        for(int i = 1; i < points.length; i++) {
            final double x1 = points[i][0];
            final double y1 = points[i][1];

            if (x <= x1) {
                // For points (0,0) and (10,5), x=4 gives 5/10*4+0 = 2.
                return (y1 - y0) / (x1 - x0) * (x - x0) + y0;
            }

            x0 = x1;
            y0 = y1;
        }

        assert x >= x0 : "x=" + x + ", x1=" + x0 + ", points=" + Arrays.deepToString(points);

        return y0;

    }
}
