/*
 * Abstract checked base for custom metric failures, so callers can catch them together; each
 * constructor hands its message and cause unchanged to Exception.
 */
package com.zaltadex.iwc.metrics.custom.exceptions;

public abstract class CustomMetricException extends Exception {
	private static final long serialVersionUID = 4245419365479720381L;

	public CustomMetricException() {
		super();
	}

	public CustomMetricException(String message) {
		super(message);
	}

	public CustomMetricException(Throwable cause) {
		super(cause);
	}

	public CustomMetricException(String message, Throwable cause) {
		super(message, cause);
	}

}
