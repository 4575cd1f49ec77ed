/*
 * Unchecked alert failure that carries only a message, with no cause and no extra fields.
 */
package com.zaltadex.iwc.alerts.exceptions;

public class AlertExecutionException extends AlertException
{
	private static final long serialVersionUID = 1996629449269987218L;

	public AlertExecutionException(final String message)
	{
		super(message);
	}

}
