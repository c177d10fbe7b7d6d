package eu.alvavan.common.series;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of {@link Pair}s.
 */
public interface PairCollection<X, Y> extends Serializable, Iterable<Pair<X, Y>> {
	
	/**
	 * @return never <code>null</code>
	 */
	List<Pair<X, Y>> getPairs();
	
	/**
	 * Convenience method to get an iterator over {@link #getPairs()}.
	 * @return the iterator
	 */
	@Override
	Iterator<Pair<X, Y>> iterator();
}
