/*
 * Initialization failure for an explain plan user missing from the target database. No cause is
 * passed, so the message is exactly the composed sentence.
 */
package com.zaltadex.iwc.explainplans.exceptions;

public class ExplainPlanUserDoesNotExistException extends ExplainPlanInitializationException {
	private static final long serialVersionUID = 5459932999719354062L;

	private String explainPlanUser;
	
	public ExplainPlanUserDoesNotExistException(String explainPlanUser, String databaseName) {
		super(databaseName, "The specified user [" + explainPlanUser + "] does not exist in database " + databaseName + ".", null);
		this.explainPlanUser = explainPlanUser;
	}

	public String getExplainPlanUser() {
		return explainPlanUser;
	}
}
