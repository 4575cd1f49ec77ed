/*
 * Security exception for a denied alert group operation, carrying the group's id and name
 * alongside a message from the caller. Both fields are set once in the constructor and are only
 * read afterwards.
 */
package com.zaltadex.iwc.alerts.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;

public class InsufficientAlertGroupPrivilegesException extends IgniteSecurityException
{
	private static final long serialVersionUID = -6862894233988283248L;

	private String alertGroupId;
	private String alertGroupName;

	public InsufficientAlertGroupPrivilegesException(final String message,
		final String alertGroupId,
		final String alertGroupName)
	{
		super(message);
		this.alertGroupId = alertGroupId;
		this.alertGroupName = alertGroupName;
	}

	public String getAlertGroupId()
	{
		return alertGroupId;
	}

	public String getAlerGrouptName()
	{
		return alertGroupName;
	}
}
