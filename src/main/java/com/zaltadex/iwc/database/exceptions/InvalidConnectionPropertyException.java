package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * An exception thrown when a connection property given for a monitored database is missing or
 * not valid. Unlike the checked exception of the same name used when connecting, this one reports
 * a rejected user input and keeps the value that was given.
 */
public class InvalidConnectionPropertyException extends IgniteRuntimeException {

	private static final long serialVersionUID = 3915012866405287125L;

	/**
	 * The fields are set only by the constructor; no setter exists.
	 */
	private String propertyName;

	private String propertyValue;

	/**
	 * The message is for display. The name and value let callers point at the field and input that
	 * were rejected.
	 */
	public InvalidConnectionPropertyException(String message, String propertyName, String propertyValue) {
		super(message);
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * The rejected value, which may be null or empty.
	 */
	public String getPropertyValue() {
		return propertyValue;
	}

}
