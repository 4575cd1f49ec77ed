/*
 * Signals that a custom metric could not be deleted; its four constructors only pass a message, a
 * cause, both or neither up to CustomMetricException.
 */
package com.zaltadex.iwc.metrics.custom.exceptions;

public class CustomMetricDeleteException extends CustomMetricException {

	private static final long serialVersionUID = 1594942460345115361L;

	public CustomMetricDeleteException() {
		super();
	}

	public CustomMetricDeleteException(String message) {
		super(message);
	}

	public CustomMetricDeleteException(Throwable cause) {
		super(cause);
	}

	public CustomMetricDeleteException(String message, Throwable cause) {
		super(message, cause);
	}

}
