/*
 * Holds a mutable point in the plane, which Geometry builds when it rotates and scales lists of
 * points. Equality and hashing both use the exact bit patterns of the coordinates.
 */
package eu.alvavan.common.spectrum;

/**
 * represents a point in the Euclidean plane containing x and y coordinates as double values.
 */
public class Point2 {

    public double x;
    public double y;

    public Point2() {
        x = 0;
        y = 0;
    }

    public Point2(final double x, final double y) {
        this.x = x;
        this.y = y;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        final long temp1 = Double.doubleToLongBits(x);

        // Folds the 64 bits into 32 by XOR of the high and low halves.
        result = prime * result + (int) (temp1 ^ (temp1 >>> 32));

        final long temp2 = Double.doubleToLongBits(y);

        result = prime * result + (int) (temp2 ^ (temp2 >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Point2)) {
            return false;
        }

        final Point2 other = (Point2) obj;

        // Bit comparison makes NaN equal NaN but 0.0 differ from -0.0, which keeps equals
        // consistent with hashCode.
        if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x)) {
            return false;
        }

        return Double.doubleToLongBits(y) == Double.doubleToLongBits(other.y);
    }

}
