/*
 * Maps a thrown exception to a configured error message. processThrowableForErrorMessage walks the
 * cause chain and stops at the first throwable whose fully qualified class name is a key in
 * mappedExceptions. It then returns the first entry of that list whose message part occurs in that
 * throwable's message, or null if none does.
 */
package com.zaltadex.idc.wizard.action;

import java.util.Map;

public class ExceptionErrorResolver {

	private Map<String, ExceptionErrorList> mappedExceptions;
	
	public Map<String, ExceptionErrorList> getMappedExceptions() {
		return mappedExceptions;
	}

	public void setMappedExceptions(Map<String, ExceptionErrorList> mappedExceptions) {
		this.mappedExceptions = mappedExceptions;
	}	
	
	//checks for a matching mappedException and if so, for a matching error message   
	//returns matching exceptionErrorMessage 
	public ExceptionErrorMessage processThrowableForErrorMessage(Throwable exception) {
		String exceptionClassName = null;
		ExceptionErrorList thisErrorList = null;
		ExceptionErrorMessage returnErrorMessage = null;
		
		Throwable xcp = exception;
		while (xcp != null) {
			exceptionClassName = xcp.getClass().getName();
			// If the map was never set, getMappedExceptions returns null and this lookup throws
			// NullPointerException.
			thisErrorList = getMappedExceptions().get(exceptionClassName);
			if (thisErrorList != null) {
				break;
			}
			xcp = xcp.getCause();
		}

		if (thisErrorList != null) {
			// Only the matched throwable's own message is searched, not the messages of the
			// wrappers above it or of its causes.
			String exceptionMessage = xcp.getMessage();
			for (ExceptionErrorMessage thisExceptionMsg : thisErrorList.getErrorMessages()) {
				if (exceptionMessage != null && exceptionMessage.indexOf(thisExceptionMsg.getExceptionMessagePart()) > -1) {
					returnErrorMessage = thisExceptionMsg;
					break;
				}
			}
		}
		
		return returnErrorMessage;
	}		
}
