/*
 * Test failure for a custom metric; it extends Exception directly, so CustomMetricException
 * handlers do not catch it.
 */
package com.zaltadex.iwc.metrics.custom.exceptions;

public class CustomMetricTestException extends Exception {
	private static final long serialVersionUID = -2453476892194492153L;

	public CustomMetricTestException(String message, Throwable cause) {
		super(message, cause);
	}
}
