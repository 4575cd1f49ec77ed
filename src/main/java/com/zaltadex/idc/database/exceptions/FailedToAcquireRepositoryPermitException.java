/*
 * Unchecked exception that carries, besides its message, a string describing the permit holders,
 * which a catcher can report.
 */
package com.zaltadex.idc.database.exceptions;

public class FailedToAcquireRepositoryPermitException extends RuntimeException {

	private static final long serialVersionUID = -1116895243910479001L;
	
	private final String permitHoldersString;
	
	public FailedToAcquireRepositoryPermitException(String exception, String permitHoldersString) {
		super(exception);
		this.permitHoldersString = permitHoldersString;
	}

	public String getPermitHoldersString() {
		return permitHoldersString;
	}
	
	
	
	
}
