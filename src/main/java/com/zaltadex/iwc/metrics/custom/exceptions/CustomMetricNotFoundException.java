/*
 * Reports a custom metric that could not be found, naming it in the message by metric name when
 * that is not null and otherwise by id; only the name is kept for getMetricName.
 */
package com.zaltadex.iwc.metrics.custom.exceptions;

/**
 * An exception thrown when a custom metric could not be found.
 */
public class CustomMetricNotFoundException extends CustomMetricException {

	private static final long serialVersionUID = -6894748253094780301L;

	private String metricName;

	public CustomMetricNotFoundException(String metricName, String id) {
		super("The custom metric with system " + ((metricName != null) ? "name [" + metricName + "]" : "id [" + id + "]") + " could not be found. This metric may have been deleted.");
		this.metricName = metricName;
	}

	public String getMetricName() {
		return this.metricName;
	}
}
