package eu.alvavan.common.android.ui.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;

/**
 * A simple exception handler that implements UncaughtExceptionHandler and
 * logs the stack traces of uncaught exceptions to the log file.
 */
public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

	protected Logger logger;

	/**
	 * The closeable flag is accepted but not used.
	 */
	public LoggingExceptionHandler(Logger logger, boolean closeable) {
		this.logger = logger;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The full stack trace is written to one string so it lands in a single log entry.
		StringWriter errors = new StringWriter();
		PrintWriter pw = new PrintWriter(errors);
		e.printStackTrace(pw);
		logger.error("uncaught exception in thread " + t.getId() + " " + t.getName() + ": "
				+ errors.toString());
	}
}
