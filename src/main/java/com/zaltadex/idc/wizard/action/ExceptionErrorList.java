package com.zaltadex.idc.wizard.action;

import java.util.List;

/********************************************************************************
 * Holds multiple variations of a single exception type for error processing
 * Used by ExceptionErrorResolver
 * @see ExceptionErrorResolver
 * @see ExceptionErrorMessage
 *
 */
public class ExceptionErrorList {

	/**
	 * Order matters: the resolver returns the first entry whose message part occurs in the
	 * exception message.
	 */
	private List<ExceptionErrorMessage> errorMessages;

	public List<ExceptionErrorMessage> getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(List<ExceptionErrorMessage> errorMessages) {
		this.errorMessages = errorMessages;
	}

}
