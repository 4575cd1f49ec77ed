/*
 * Checked exception for invalid repository creation properties, keeping the properties object
 * alongside the message.
 */
package com.zaltadex.idc.wizard.domain;

public class InvalidRepositoryPropertiesException extends Exception {
	
	private static final long serialVersionUID = 7417817258265987322L;
	private RepositoryCreationProperties repoProps;
	
	/**
	 * A null properties object is accepted and returned unchanged by the getter.
	 */
	public InvalidRepositoryPropertiesException(RepositoryCreationProperties repoProps, String message) {
		super(message);
		this.repoProps = repoProps;
	}
	
	public RepositoryCreationProperties getRepositoryCreationProperties() {
		return repoProps;
	}
}
