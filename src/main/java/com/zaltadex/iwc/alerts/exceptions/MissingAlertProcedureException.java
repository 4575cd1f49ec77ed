/*
 * Alert failure for a custom procedure alert that has no procedure call; the alert name appears in
 * the message and is held in a final field.
 */
package com.zaltadex.iwc.alerts.exceptions;

public class MissingAlertProcedureException extends AlertException
{
	private static final long serialVersionUID = 4992782125306119194L;

	private final String alertName;

	public MissingAlertProcedureException(final String alertName)
	{
		super("Procedure Call does not exist for Custom Procedure Alert [" + alertName + "]");
		this.alertName = alertName;
	}

	public String getAlertName()
	{
		return alertName;
	}
}
