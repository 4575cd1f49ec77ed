/*
 * Alert failure raised when a returned value does not match the expected result type; the value's
 * string form and the type go into the message, and both are kept as given. The private
 * message-only constructor leaves them null.
 */
package com.zaltadex.iwc.alerts.exceptions;

import com.zaltadex.iwc.alerts.AlertResultType;

public class InvalidAlertResultValueException extends AlertException
{
	private static final long serialVersionUID = 8707296920242957267L;

	private AlertResultType expectedType;
	private Object valueReturned;

	private InvalidAlertResultValueException(String message)
	{
		super(message);
	}

	public InvalidAlertResultValueException(final AlertResultType expectedType, final Object valueReturned)
	{
		super("Alert returned the value ["
			+ valueReturned
			+ "] which is not of the expected type ["
			+ expectedType
			+ "]");
		this.expectedType = expectedType;
		this.valueReturned = valueReturned;
	}

	public AlertResultType getExpectedType()
	{
		return expectedType;
	}

	public Object getValueReturned()
	{
		return valueReturned;
	}
}
