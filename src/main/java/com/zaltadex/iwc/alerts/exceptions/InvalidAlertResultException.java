/*
 * Alert failure for a result whose parameter name does not fit the alert: the no-argument form
 * covers an empty name from a multiple-result alert, and the other form covers a named result from
 * a single-result alert.
 */
package com.zaltadex.iwc.alerts.exceptions;

public class InvalidAlertResultException extends AlertException
{
	private static final long serialVersionUID = -3930884932823060449L;

	public String parameterName;

	public InvalidAlertResultException()
	{
		super("An empty parameter name was passed from a multiple-result returning alert");
	}
	
	public InvalidAlertResultException(final String parameterName)
	{
		super("A result with parameter name [" + parameterName
			+ "] was passed from a single-result returning alert");
		this.parameterName = parameterName;
	}
	
	public String getParameterName()
	{
		return parameterName;
	}
}
