package eu.alvavan.common.f.error;

/**
 * Checked exception that carries a detail string besides the message; the detail defaults to the
 * message when only one is given.
 */
public class DetailedException extends Exception {
	
	private String detail;

	/**
	 * Constructor using the message as detail
	 * @param message message of the error, also used as detail
	 */
	public DetailedException(String message) {
		this(message, message);
	}

	/**
	 * Constructor setting all parameters
	 * @param message message of the error
	 * @param detail detailed information about the error
	 */
	public DetailedException(String message, String detail) {
		super(message);
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
