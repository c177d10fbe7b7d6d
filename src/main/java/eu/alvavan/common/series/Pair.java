/*
 * Holds two values of any types; the no-argument constructor leaves both null.
 */
package eu.alvavan.common.series;

import java.io.Serializable;

/**
 * A simple serializable pair type. 
 */
public class Pair<X, Y> implements Serializable {
	
	private X first;
	private Y second;

	public Pair() {
		
	}
	
	public Pair(X first, Y second) {
		this.first = first;
		this.second = second;
	}

	public X getFirst() {
		return first;
	}

	public Y getSecond() {
		return second;
	}

}
