package eu.alvavan.common.util.function;

public class Fallback {

	/**
	 * Return first argument if not null, otherwise call suppliers until
	 * first is not null.
	 */
	public static <T> T firstNonNull(T first, Supplier<T> second, Supplier<T> third) {
		if (first != null) {
			return first;
		}
		// The third supplier is not called when the second yields a non-null value.
		first = second.get();
		if (first != null) {
			return first;
		}
		return third.get();
	}
}
