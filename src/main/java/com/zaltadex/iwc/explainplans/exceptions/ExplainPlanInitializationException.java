/*
 * Reports a failure while preparing explain plan generation for a named database. The factory
 * unwraps the cause and appends its message to the caller's text.
 */
package com.zaltadex.iwc.explainplans.exceptions;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.ExceptionUtils;

public class ExplainPlanInitializationException extends ExplainPlanException {

	private static final long serialVersionUID = 1671467592749031803L;

	private String databaseName;
	
	public static ExplainPlanInitializationException getException(String databaseName, String message, Throwable cause) {
		Throwable causeNew = ExceptionUtils.removeDataAccessException(cause);

		String messageNew = null;
		// Only a non-empty message gets the cause appended: 'Setup failed' with cause text
		// 'timeout' becomes 'Setup failed: timeout'. An empty or null message leaves the exception
		// message null, even when the cause has text.
		if (!StringUtils.isEmpty(message)) {
    		messageNew = message;
    		if (causeNew != null && !StringUtils.isEmpty(causeNew.getMessage())) {
    			messageNew += ": " + causeNew.getMessage();
    		}
		}
		return new ExplainPlanInitializationException(databaseName, messageNew, causeNew);
	}
		
	/**
	 * Package-private, so subclasses here can pass a finished message without the factory's
	 * unwrapping.
	 */
	ExplainPlanInitializationException(String databaseName, String message, Throwable cause) {
		super(message, cause);
		this.databaseName = databaseName;
	}

	public String getDatabaseName() {
		return databaseName;
	}
	
}
