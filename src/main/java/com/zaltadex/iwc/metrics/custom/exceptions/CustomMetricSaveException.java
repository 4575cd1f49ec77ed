/*
 * Checked failure while saving a custom metric; the cause-and-name constructor builds its message
 * from the metric name in brackets followed by the cause's toString.
 */
package com.zaltadex.iwc.metrics.custom.exceptions;

public class CustomMetricSaveException extends CustomMetricException {
	private static final long serialVersionUID = 2732200878538014315L;

	public CustomMetricSaveException(String message, Throwable cause) {
		super(message, cause);
	}

	public CustomMetricSaveException(String message) {
		super(message);
	}

	public CustomMetricSaveException(Throwable cause, String metricName) {
		super("An error occurred saving the metric [" + metricName + "]: " + cause, cause);
	}
}
