/*
 * Unchecked exception for a table that does not exist; callers need not declare it, and every
 * constructor passes its message or cause straight to RuntimeException.
 */
package com.zaltadex.iwc.data.indexanalysis.exceptions;

public class TableDoesNotExistException extends RuntimeException {

	private static final long serialVersionUID = -2506868541410479001L;

	public TableDoesNotExistException() {
		super();
	}
	
	public TableDoesNotExistException(String message) {
		super(message);
	}

	public TableDoesNotExistException(Exception e) {
		super(e);
	}
	
	/**
	 * When the cause is an Exception, Java picks this overload over the Throwable one; both give
	 * the same result.
	 */
	public TableDoesNotExistException(String message, Exception e) {
		super(message, e);
	}
	
	public TableDoesNotExistException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
