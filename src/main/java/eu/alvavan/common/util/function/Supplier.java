/*
 * Single-method source of T values, taking no input.
 */
package eu.alvavan.common.util.function;

public interface Supplier<T> {
	T get();
}
