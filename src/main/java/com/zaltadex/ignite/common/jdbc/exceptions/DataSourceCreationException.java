/*
 * Checked exception carrying a message and its underlying cause, which callers must declare or
 * catch.
 */
package com.zaltadex.ignite.common.jdbc.exceptions;

public class DataSourceCreationException extends Exception {

	private static final long serialVersionUID = -8379096837544613776L;
	
	public DataSourceCreationException(String message, Throwable e) {
		super(message, e);
	}
}
