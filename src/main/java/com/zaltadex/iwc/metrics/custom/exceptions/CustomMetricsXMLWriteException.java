/*
 * Save failure raised when writing custom metrics XML; catching CustomMetricSaveException also
 * catches it.
 */
package com.zaltadex.iwc.metrics.custom.exceptions;

public class CustomMetricsXMLWriteException extends CustomMetricSaveException {
	private static final long serialVersionUID = -2143592754848661059L;

	public CustomMetricsXMLWriteException(String message, Throwable cause) {
		super(message, cause);
	}

}
