package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.RepositoryPropertiesService;
import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.idc.wizard.dao.RepositoryConfigurationDao;
import com.zaltadex.idc.wizard.domain.RepositoryPropertiesFileValidationResult;
import com.zaltadex.idc.wizard.domain.WizardPropertyBean;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.services.DatabaseService;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WizardServiceManager manages all wizard (DatabaseService) instances and
 * gives access to the DatabaseType-specific services. It also
 * provides several services needed by wizards.
 *
 */
public class WizardServiceManager {

	/**
	 * Logger.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The mapping of DatabaseType to DatabaseService delegates.
	 */
	private Map < DatabaseType, DatabaseService > serviceMap;

	/**
	 * This maps ActionCollection IDs to WizardActionCollections.
	 */
	private Map < String, WizardActionCollection> actionMap;

	/**
	 * A Map of Wizard activities and their related WizardPropertyBeans.
	 */
	private Map < String, WizardPropertyBean> beanMap;

	/**
	 * This maps ActionCollection IDs to activity Threads.
	 */
	private Map < String, Thread> activityThreadMap;

	/**
	 * The Repository DataSource.
	 */
	private RepositoryDataSource repoDataSource;

	/**
	 * The Repository configuration DAO.
	 */
	private RepositoryConfigurationDao repoDao;

	/**
	 * The Repository properties.
	 */
	private RepositoryProperties repoProps;
	
	/**
	 * Service for handling the Repository properties file.
	 */
	private RepositoryPropertiesService repoPropsService;

	/**
	 * Constructor.
	 *
	 */
	public WizardServiceManager() {
		// Plain HashMaps. Access from several activity threads needs outside synchronization.
		serviceMap = new HashMap< DatabaseType, DatabaseService >();
		beanMap = new HashMap< String, WizardPropertyBean>();
		actionMap = new HashMap< String, WizardActionCollection>();
		activityThreadMap = new HashMap< String, Thread>();
	}

	/**
	 * Sets the RepositoryPropertiesService used to access the Repository properties.
	 *
	 * @param repositoryPropertiesService The RepositoryPropertiesService used to
	 *            access the Repository properties.
	 */
	public void setRepositoryPropertiesService(RepositoryPropertiesService repositoryPropertiesService) {
		this.repoPropsService = repositoryPropertiesService;
	}

	/**
	 * Sets the Repository DataSource.
	 *
	 * @param repoDataSource The Repository DataSource.
	 */
	public void setRepositoryDataSource(RepositoryDataSource repoDataSource) {
		this.repoDataSource = repoDataSource;
	}

	/**
	 * Sets the Repository configuration DAO to the specified instance.
	 *
	 * @param repoDao The Repository configuration DAO.
	 */
	public void setRepositoryConfigurationDao(RepositoryConfigurationDao repoDao) {
		this.repoDao = repoDao;
	}

	/**
	 * Sets the Repository properties.
	 *
	 * @param repositoryProperties Repository properties.
	 */
	public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
		this.repoProps = repositoryProperties;
	}

	/**
	 * Set the list of DatabaseService delegates.
	 *
	 * @param services Collection of DatabaseService beans to delegate to.
	 */
	public void setDatabaseServices(List< DatabaseService> services) {
		// A later service with the same supported type replaces the earlier one. The instanceof
		// check guards against raw lists holding other objects.
		for (int i = 0; i < services.size(); i++) {
			Object o = services.get(i);
			if (o instanceof DatabaseService) {
				DatabaseService service = (DatabaseService) o;
				serviceMap.put(service.getSupportedDatabaseType(), service);
			} else {
				logger.warn("Invalid DatabaseService: {}", o.getClass().getName());
			}
		}
	}

	/**
	 * Attempts to modify the Repository properties file.
	 *
	 * @return Outcome of modification attempt.
	 */
	RepositoryPropertiesFileValidationResult validateRepositoryPropertiesFile() {
		RepositoryPropertiesFileValidationResult result = new RepositoryPropertiesFileValidationResult(true);
		try {
			// With no service set, the result stays valid and the write is not tested.
			if (this.repoPropsService != null) {
				this.repoPropsService.testWrite();
			} else {
				logger.warn("RepositoryPropertiesService not set on WizardServiceManager. " +
					"Cannot validate RepositoryPropertiesFile.");
			}
		} catch (IOException e) {
			logger.error("Error testing properties file before Repository creation: {}", e.toString());
			result.setValid(false);
			result.setIoException(e);
		}
		return result;
	}

	/**
	 * Returns the DatabaseService delegate corresponding to the specified
	 * DatabaseType.
	 *
	 * @param databaseType The supported DatabaseType whose DatabaseService is
	 *            requested.
	 * @return DatabaseService delegate corresponding to the specified
	 *         DatabaseType
	 * @throws IllegalArgumentException if the specified DatabaseType is not
	 *             supported as passed in, i.e. is null or is not supported for
	 *             repositories.
	 */
	public DatabaseService getServiceDelegate(DatabaseType databaseType) {
		// A null or unmapped type throws, never returns null. The message says "Repositories", but
		// the map also holds monitoring-only types such as Sybase.
		DatabaseService service = serviceMap.get(databaseType);
		if (service != null) {
			return service;
		}
		throw new IllegalArgumentException("Database Type not supported for Repositories [type=" + databaseType + "]");
	}

	/**
	 * Returns the Repository configuration DAO.
	 *
	 * @return RepositoryConfigurationDao The Repository configuration DAO.
	 */
	public RepositoryConfigurationDao getRepositoryConfigurationDao() {
		return this.repoDao;
	}

	RepositoryDataSource getRepositoryDataSource() {
		return this.repoDataSource;
	}

	/**
	 * Returns the Repository properties.
	 *
	 * @return RepositoryProperties Repository properties.
	 */
	public RepositoryProperties getRepositoryProperties() {
		return this.repoProps;
	}

	/**
	 * The same activity ID keys both maps. Registering an ID again replaces both entries, and
	 * unregisterActivity removes both.
	 */
	void registerActivity(String activityId, WizardActionCollection actionCollection, WizardPropertyBean propertyBean) {
		this.actionMap.put(activityId, actionCollection);
		this.beanMap.put(activityId, propertyBean);
	}

	WizardActionCollection getActionCollection(String actionCollectionId) {
		return this.actionMap.get(actionCollectionId);
	}

	WizardPropertyBean getPropertyBean(String activityId) {
		return this.beanMap.get(activityId);
	}

	/**
	 * The activity thread is tracked separately and must be removed with unregisterActivityThread.
	 */
	void unregisterActivity(String activityId) {
		this.actionMap.remove(activityId);
		this.beanMap.remove(activityId);
	}

	void registerActivityThread(String activityId, Thread activityThread) {
		this.activityThreadMap.put(activityId, activityThread);
	}

	Thread getActivityThread(String activityId) {
		return this.activityThreadMap.get(activityId);
	}

	void unregisterActivityThread(String activityId) {
		this.activityThreadMap.remove(activityId);
	}
}
