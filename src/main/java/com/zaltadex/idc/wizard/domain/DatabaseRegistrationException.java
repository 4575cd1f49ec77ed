/*
 * Unchecked exception for a failed database registration, keeping the wizard property bean and the
 * failed action, whose description and failure exception form the message and cause.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.wizard.domain.actions.FailedAction;

public class DatabaseRegistrationException extends RuntimeException {
	
	private static final long serialVersionUID = 8453870139260722977L;
	private AbstractWizardPropertyBean dbRegProps;
	private FailedAction failedAction;
	
	public DatabaseRegistrationException(AbstractWizardPropertyBean dbRegProps, FailedAction failedAction) {		
		// The action is read before any field is set, so a null action throws here.
		super("Database registration failed [failure=" + failedAction.getDescription() + ", cause=" + failedAction.getFailureException() + "]", failedAction.getFailureException());
		this.dbRegProps = dbRegProps;
		this.failedAction = failedAction;
	}
	
	public AbstractWizardPropertyBean getDatabaseRegistrationProperties() {
		return dbRegProps;
	}
	
	public FailedAction getFailedAction() {
		return failedAction;
	}
}
