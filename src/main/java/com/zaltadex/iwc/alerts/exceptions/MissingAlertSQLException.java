/*
 * Alert failure for a custom SQL alert that has no SQL statement; the alert name appears in the
 * message and is kept for getAlertName.
 */
package com.zaltadex.iwc.alerts.exceptions;

public class MissingAlertSQLException extends AlertException
{
	private static final long serialVersionUID = 4158414096931071826L;

	private String alertName;

	public MissingAlertSQLException(final String alertName)
	{
		super("SQL Statement does not exist for Custom SQL Alert [" + alertName + "]");
		this.alertName = alertName;
	}

	public String getAlertName()
	{
		return alertName;
	}
}
