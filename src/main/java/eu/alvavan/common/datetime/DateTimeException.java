package eu.alvavan.common.datetime;

/**
 * A date or time text that cannot be read.
 */
public class DateTimeException extends RuntimeException {

    public DateTimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
