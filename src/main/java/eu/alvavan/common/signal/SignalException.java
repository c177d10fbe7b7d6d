package eu.alvavan.common.signal;

/**
 * Unchecked exception whose constructors forward an optional message and cause to
 * RuntimeException.
 */
public class SignalException extends RuntimeException {

	public SignalException() {
		super();
	}

	public SignalException(String s) {
		super(s);
	}

	public SignalException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
