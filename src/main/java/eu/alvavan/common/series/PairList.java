package eu.alvavan.common.series;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A simple implementation of {@link PairCollection} that uses an
 * internal {@link List} of {@link Pair}s.
 */
public class PairList<X, Y> implements PairCollection<X, Y> {

	/**
	 * getPairs hands out this live list, so callers' changes show up in the collection.
	 */
	private List<Pair<X, Y>> pairs = new ArrayList<Pair<X,Y>>();
	
	@Override
	public List<Pair<X, Y>> getPairs() {
		return pairs;
	}

	/**
	 * Adds a pair of the given values.
	 * 
	 * @param first
	 * @param second
	 */
	public void add(X first, Y second) {
		// Pairs are appended in call order; duplicates and nulls are kept.
		pairs.add(new Pair<X, Y>(first, second));
	}
	
	@Override
	public Iterator<Pair<X, Y>> iterator() {
		return pairs.iterator();
	}

}
