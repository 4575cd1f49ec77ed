package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.wizard.domain.actions.FailedAction;

/**
 * An Exception to be thrown when a repository creation action fails.
 * @see RepositoryCreationAction
 * @see FailedAction
 */
public class RepositoryCreationException extends RuntimeException {
	private static final long serialVersionUID = -7753976067668533786L;
	private RepositoryCreationProperties repoCreationProperties;
	private FailedAction failedAction;
	
	
	/**
	 * Constructor of RepositoryCreationException
	 * 
	 * @param repoCreationProps
	 * @param failedAction represents the RepositoryCreationAction which failed as well as the corresponding Exception
	 */
	public RepositoryCreationException(RepositoryCreationProperties repoCreationProps,FailedAction failedAction) {
		// failedAction must be non-null, since its description and exception are read while
		// building the message; the failure exception also becomes the cause.
		super("Repository creation failed [failure="+failedAction.getDescription()+", cause="+failedAction.getFailureException()+"]",failedAction.getFailureException());
		this.repoCreationProperties = repoCreationProps;
		this.failedAction = failedAction;
	}
	public RepositoryCreationProperties getRepositoryCreationProperties() {
		return repoCreationProperties;
	}
	public FailedAction getFailedAction() {
		return failedAction;
	}
}
