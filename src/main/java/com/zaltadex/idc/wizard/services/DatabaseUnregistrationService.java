package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;

/**
 * Defines all of the services needed to unregister a monitored database
 */
public interface DatabaseUnregistrationService extends WizardService{

	/**
	 * Validates whether or not the database is appropriate for connection.
	 */
	public MonitoredDatabaseValidationTestResult validateMonitoredDatabase(
			MonitoredDatabaseUnregistrationProperties registrationProperties, final boolean validateAdmin);
	
	
	/**
	 * Unregisters the monitored database, valid <code>MonitoredDatabaseUnregistrationProperties</code> must be provided by using
	 * the method <code>validateMonitoredDatabase</code>
	 */
	public String unregisterMonitoredDatabase(MonitoredDatabaseUnregistrationProperties
			unregistrationProperties);
	
	/**
	 * Same as the single-argument overload, with an explicit choice of whether to run on a
	 * separate thread.
	 */
	public String unregisterMonitoredDatabase(MonitoredDatabaseUnregistrationProperties unregistrationProperties, boolean doAsync);


	/**
	 * Accessors for the DAO used during unregistration.
	 */
	public RepositoryDao getRepositoryDao();


	public void setRepositoryDao(RepositoryDao repositoryDao);

}
