/*
 * Unchecked exception for a failed database repoint, keeping the repoint properties and the failed
 * action, whose description and failure exception form the message and cause.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.wizard.domain.actions.FailedAction;

public class DatabaseRepointException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	private MonitoredDatabaseRepointProperties mdrp;
	private FailedAction failedAction;
	
	public DatabaseRepointException(MonitoredDatabaseRepointProperties mdrp, FailedAction failedAction) {		
		// A null action throws here, since it is read before the fields are set.
		super("Database repoint failed [failure=" + failedAction.getDescription() + ", cause=" + failedAction.getFailureException() + "]", failedAction.getFailureException());
		this.mdrp = mdrp;
		this.failedAction = failedAction;
	}
	
	public MonitoredDatabaseRepointProperties getRepointProperties() {
		return mdrp;
	}
	
	public FailedAction getFailedAction() {
		return failedAction;
	}
}
