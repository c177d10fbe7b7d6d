/*
 * Single-method function that maps a T to an R.
 */
package eu.alvavan.common.util.function;

public interface Mapper<T, R> {
	R apply(T t);
}
