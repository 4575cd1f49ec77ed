/*
 * Declares repository checks: whether a database is registered, using the wizard bean, parameter
 * service and repository properties; whether one is partially unregistered; and the default
 * tablespace.
 */
package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;

public interface RepositoryConfigurationDao {
	
	public boolean isDatabaseRegistered(AbstractWizardPropertyBean wizardPropertyBean, IgniteParameterService serviceLookup, RepositoryProperties repositoryProperties);
	
	public boolean isDatabasePartiallyUnregistered(String databasename);

	public String getDefaultTablespace();
}
