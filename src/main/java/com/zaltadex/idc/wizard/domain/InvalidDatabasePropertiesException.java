/*
 * Checked exception for wizard database properties judged invalid, carrying the property bean
 * given at construction plus optional database and user validation results attached through
 * setters afterwards.
 */
package com.zaltadex.idc.wizard.domain;

public class InvalidDatabasePropertiesException extends Exception {
	
	private static final long serialVersionUID = 5664872709367569491L;
	private final AbstractWizardPropertyBean dbRegProps;
	/**
	 * Both validation results are transient, so they are null after the exception is serialized
	 * and read back, and they stay null until their setters are called.
	 */
	private transient AbstractDatabaseValidationResult databaseValidationResult;
	private transient UserValidationResult userValidationResult;
	
	public InvalidDatabasePropertiesException(AbstractWizardPropertyBean dbRegProps, String message) {
		super(message);
		this.dbRegProps = dbRegProps;
	}
	
	public AbstractWizardPropertyBean getMonitoredDatabaseRegistrationProperties() {
		return dbRegProps;
	}
	
	public AbstractDatabaseValidationResult getDatabaseValidationResult() {
		return databaseValidationResult;
	}
	
	public void setDatabaseValidationResult(AbstractDatabaseValidationResult databaseValidationResult) {
		this.databaseValidationResult = databaseValidationResult;
	}
	
	public UserValidationResult getUserValidationResult() {
		return userValidationResult;
	}
	
	public void setUserValidationResult(UserValidationResult userValidationResult) {
		this.userValidationResult = userValidationResult;
	}
}
