/*
 * Security exception for a denied alert operation, carrying the alert's id and name plus the names
 * of the databases that were not authorized. The array reference is stored and returned as given,
 * so a change made to it through either side is seen by the other.
 */
package com.zaltadex.iwc.alerts.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;

public class InsufficientAlertPrivilegesException extends IgniteSecurityException
{
	private static final long serialVersionUID = 4076271795142689187L;

	private String alertId;
	private String alertName;
	private String[] unauthorizedDatabaseNames;

	public InsufficientAlertPrivilegesException(final String message,
		final String alertId,
		final String alertName,
		final String[] unauthorizedDatabaseNames)
	{
		super(message);
		this.alertId = alertId;
		this.alertName = alertName;
		this.unauthorizedDatabaseNames = unauthorizedDatabaseNames;
	}

	public String getAlertId()
	{
		return alertId;
	}

	public String getAlertName()
	{
		return alertName;
	}

	public String[] getUnauthorizedDatabaseNames()
	{
		return unauthorizedDatabaseNames;
	}
}
