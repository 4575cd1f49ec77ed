/*
 * Runtime exception for alert group failures, concrete and outside the alert exception hierarchy,
 * that passes a message, a cause or both on unchanged.
 */
package com.zaltadex.iwc.alerts.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

public class AlertGroupException extends IgniteRuntimeException
{
	private static final long serialVersionUID = 2983770993979272477L;

	public AlertGroupException(String message)
	{
		super(message);
	}

	public AlertGroupException(Throwable cause)
	{
		super(cause);
	}

	public AlertGroupException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
