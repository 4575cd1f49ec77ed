/*
 * Save failure for a metric property: one argument reports a missing required property, two
 * arguments an invalid value, with name and value in brackets.
 */
package com.zaltadex.iwc.metrics.custom.exceptions;

public class InvalidMetricPropertyException extends CustomMetricSaveException {
	private static final long serialVersionUID = 5148886799641158714L;


	public InvalidMetricPropertyException(String propertyName) {
		super ("The required metric property ["+propertyName+"] was not specified.");
	}


	public InvalidMetricPropertyException(String propertyName, String value) {
		super ("The metric property ["+propertyName+"] is invalid [value="+value+"]");
	}
}
