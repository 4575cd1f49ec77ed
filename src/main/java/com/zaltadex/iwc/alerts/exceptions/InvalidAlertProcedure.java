/*
 * Alert failure for a procedure call that cannot be used, keeping the alert name and the call
 * text. The private message-only constructor leaves both fields null.
 */
package com.zaltadex.iwc.alerts.exceptions;

public class InvalidAlertProcedure extends AlertException
{
	private static final long serialVersionUID = -478828990151695769L;
	
	private String alertName;
	private String procedureCall;

	private InvalidAlertProcedure(String message)
	{
		super(message);
	}
	
	public InvalidAlertProcedure(String message, final String alertName, final String procedureCall)
	{
		super(message);
		this.alertName = alertName;
		this.procedureCall = procedureCall;
	}
	
	public String getAlertName()
	{
		return alertName;
	}
	
	public String getProcedureCall()
	{
		return procedureCall;
	}
}
