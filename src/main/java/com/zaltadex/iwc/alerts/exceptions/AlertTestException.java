/*
 * Checked exception that wraps a failure seen while testing a named alert; the message embeds the
 * cause's toString, or "<null>" when there is no cause.
 */
package com.zaltadex.iwc.alerts.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteException;

public class AlertTestException extends Exception implements IgniteException
{
	private static final long serialVersionUID = -174806464547644838L;

	public AlertTestException(String alertName, Throwable cause)
	{
		super("The following error occurred while testing the alert ["
			+ alertName
			+ "]: "
			+ (cause != null ? cause.toString() : "<null>"), cause);
	}
}
