/*
 * Alert failure raised when an alert returns a result type other than the expected one; both types
 * appear in the message and are kept for the getters. The private message-only constructor leaves
 * both fields null.
 */
package com.zaltadex.iwc.alerts.exceptions;

import com.zaltadex.iwc.alerts.AlertResultType;

public class InvalidAlertResultTypeException extends AlertException
{
	private static final long serialVersionUID = 3998600883735687260L;

	private AlertResultType expectedType;
	private AlertResultType actualType;
	
	private InvalidAlertResultTypeException(String message)
	{
		super(message);
	}
	
	public InvalidAlertResultTypeException(final AlertResultType expectedType, final AlertResultType actualType)
	{
		super("The incorrect alert result type was returned [expectedType="
			+ expectedType
			+ ", actual="
			+ actualType
			+ "]");
		this.expectedType = expectedType;
		this.actualType = actualType;
	}

	public AlertResultType getExpectedResultType()
	{
		return expectedType;
	}

	public AlertResultType getActualResultType()
	{
		return actualType;
	}
}
