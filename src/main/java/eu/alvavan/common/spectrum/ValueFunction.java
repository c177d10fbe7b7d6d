/*
 * Maps one double to another; PiecewiseLinear implements it.
 */
package eu.alvavan.common.spectrum;

public interface ValueFunction {

    double valueAt(double x);

}
