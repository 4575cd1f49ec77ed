package com.zaltadex.iwc.metrics.custom.exceptions;

/**
 * An exception thrown when a custom metric is determined to not be valid.
 */
public class InvalidCustomMetricException extends CustomMetricException {

	private static final long serialVersionUID = -1339715945458541661L;

	private String metricName;

	/**
	 * The name is kept apart from the message so callers can tell which metric failed validation.
	 */
	public InvalidCustomMetricException(String message, String metricName) {
		super(message);
		this.metricName = metricName;
	}

	public String getMetricName() {
		return this.metricName;
	}

}
