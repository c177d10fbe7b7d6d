/*
 * Orders extrema by negating Extremum.compareValue, so sorting puts the most extreme first; null
 * arguments or a mix of kinds throw.
 */
package eu.alvavan.common.curve;

import java.util.Comparator;

public class ExtremumComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return compareExtrema((Extremum)o1, (Extremum)o2);
	}
	
	public int compareExtrema(Extremum e1, Extremum e2) {
		if (e1 == null) {
			throw new NullPointerException("o1");
		}
		if (e2 == null) {
			throw new NullPointerException("o2");
		}
		
		return -e1.compareValue(e2);
	}
}
