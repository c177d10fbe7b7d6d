/*
 * Describes a sampled axis: offset, spacing delta, length and sample positions.
 */
package eu.alvavan.common.curve;

public interface CurveInfo {
	
	double getDelta();

	double positionAt(int i);

	int getOffset();

	int getLength();
	
}
