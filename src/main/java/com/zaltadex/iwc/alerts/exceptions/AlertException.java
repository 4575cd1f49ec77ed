/*
 * Abstract runtime base for alert failures that passes a message, a cause or both to the parent;
 * instances come only from concrete subclasses.
 */
package com.zaltadex.iwc.alerts.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

public abstract class AlertException extends IgniteRuntimeException
{
	private static final long serialVersionUID = -5582366727500463642L;

	public AlertException(String message)
	{
		super(message);
	}

	public AlertException(Throwable cause)
	{
		super(cause);
	}

	public AlertException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
