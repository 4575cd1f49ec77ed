/*
 * Unchecked exception built from nothing, a message, a cause, or a message with a cause. The
 * Exception and Throwable overloads both pass unchanged to RuntimeException.
 */
package com.zaltadex.idc.database.exceptions;

public class MonitorDownException extends RuntimeException {

	private static final long serialVersionUID = -2506895651410479001L;

	public MonitorDownException() {}
	
	public MonitorDownException(String message) {
		super(message);
	}

	public MonitorDownException(Exception exception) {
		super(exception);
	}

	public MonitorDownException(String message, Exception exception) {
		super(message, exception);
	}
	
	public MonitorDownException(String message, Throwable e) {
		super(message, e);
	}
}
