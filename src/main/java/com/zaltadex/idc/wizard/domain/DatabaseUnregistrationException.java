/*
 * Unchecked exception for a failed database unregistration, keeping the wizard property bean and
 * the failed action, whose description and failure exception form the message and cause.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.wizard.domain.actions.FailedAction;

public class DatabaseUnregistrationException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	private AbstractWizardPropertyBean mdup;
	private FailedAction failedAction;
	
	public DatabaseUnregistrationException(AbstractWizardPropertyBean mdup, FailedAction failedAction) {		
		// A null action throws here, and a null failure exception appears as null in the message.
		super("Database unregistration failed [failure=" + failedAction.getDescription() + ", cause=" + failedAction.getFailureException() + "]", failedAction.getFailureException());
		this.mdup = mdup;
		this.failedAction = failedAction;
	}
	
	public AbstractWizardPropertyBean getUnregistrationProperties() {
		return mdup;
	}
	
	public FailedAction getFailedAction() {
		return failedAction;
	}
}
