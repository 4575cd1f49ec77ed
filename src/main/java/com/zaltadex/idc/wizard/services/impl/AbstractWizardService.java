/*
 * Provides the shared base for wizard services. Most lookups are forwarded to a
 * WizardServiceManager: property beans, repository properties and DAO, per-type delegates and the
 * activity registry. setWizardServiceManager must therefore be called before any of them.
 * Activities are keyed by java.rmi UID strings: startActivity registers an id with a fresh
 * WizardActionCollection, the query methods read that collection back, and markActivityAsComplete
 * unregisters it. Database work runs over a SingleConnectionDataSource that getDataSource
 * registers with ThreadBoundDataSource and closeDataSource clears and destroys. A socket timeout,
 * resolved from a system property, is applied to a copy of the connection properties.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.RepositoryPropertiesState;
import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.idc.wizard.dao.RepositoryConfigurationDao;
import com.zaltadex.idc.wizard.domain.RepositoryPropertiesFileValidationResult;
import com.zaltadex.idc.wizard.domain.WizardPropertyBean;
import com.zaltadex.idc.wizard.domain.actions.WarningAction;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.services.DatabaseService;
import com.zaltadex.idc.wizard.services.WizardService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.rmi.server.UID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public abstract class AbstractWizardService implements WizardService
{
	/**
	 * Used only when the system property is present but cannot be parsed or read.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 300;
	/**
	 * -1 means not yet resolved. An absent property leaves it at -1, so the property is read again
	 * on every call until it appears. Any resolved value, 0 included, is kept for the life of the
	 * instance.
	 */
	private int socketTimeout = -1;

	/**
	 * Named after the runtime class, so messages from subclasses appear under the subclass's
	 * logger.
	 */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * A fixed logger category shared by every subclass, independent of the runtime class.
	 */
	protected final Logger conlogLogger = LoggerFactory.getLogger("com.zaltadex.idc.wizard.IgniteWizard");

	private WizardServiceManager serviceManager;

	protected CredentialsInitializer credentialsInitializer;
	protected CredentialsService credentialsService;

	public void setWizardServiceManager(WizardServiceManager serviceManager)
	{
		this.serviceManager = serviceManager;
	}

	public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer)
	{
		this.credentialsInitializer = credentialsInitializer;
	}

	public void setCredentialsService(CredentialsService credentialsService)
	{
		this.credentialsService = credentialsService;
	}

	@Override
	public WizardPropertyBean getPropertyBean(String activityId)
	{
		// Like every manager-backed method here, this throws NullPointerException if the manager
		// was never injected.
		return serviceManager.getPropertyBean(activityId);
	}

	protected final DatabaseService getServiceDelegate(DatabaseType type)
	{
		return serviceManager.getServiceDelegate(type);
	}

	protected final RepositoryConfigurationDao getRepositoryConfigurationDao()
	{
		return serviceManager.getRepositoryConfigurationDao();
	}

	protected final RepositoryDataSource getRepositoryDataSource()
	{
		return serviceManager.getRepositoryDataSource();
	}

	@Override
	public IDCState getIDCState()
	{
		return IDCStateProviderService.getState();
	}

	@Override
	public RepositoryPropertiesFileValidationResult validateRepositoryPropertiesFile()
	{
		logger.debug("Validating Repository Properties file");
		RepositoryPropertiesFileValidationResult result = serviceManager.validateRepositoryPropertiesFile();
		if (result.isValid())
		{
			logger.debug("Repository Properties file validation passed");
		}
		else
		{
			// getIoException may be null even for a failed result, so the literal "null" is logged
			// instead of dereferencing it.
			logger.debug("Repository Properties file validation failed: {}", result.getIoException() == null ? "null" : result.getIoException().toString());
		}
		return result;
	}

	/**
	 * Resolves the timeout in seconds from com.zaltadex.idc.wizard.socketTimeout. 0 is kept as
	 * given. Any other value below 120, negatives included, is raised to 120: "60" gives 120 and
	 * "-5" gives 120. An unparseable value such as "abc" gives 300. When the property is absent,
	 * -1 is returned.
	 */
	private int getSocketTimeout()
	{
		// A property of "-1" parses to -1, fails the minimum check and becomes 120, so the -1
		// sentinel can never be cached from input.
		if (socketTimeout == -1)
		{
			String timeoutProp = null;
			try
			{
				timeoutProp = System.getProperty("com.zaltadex.idc.wizard.socketTimeout");
				if (timeoutProp != null)
				{
					socketTimeout = Integer.parseInt(timeoutProp);
					if (socketTimeout != 0 && socketTimeout < 120)
					{
						logger.warn("Invalid system property value [com.zaltadex.idc.wizard.socketTimeout]: {}. Setting to minimum of 120 seconds.", timeoutProp);
						socketTimeout = 120;
					}
				}
			}
			catch (Exception e)
			{
				// Catches the NumberFormatException from parseInt as well as any exception from
				// reading the property; either way 300 is cached.
				logger.warn("Invalid system property [com.zaltadex.idc.wizard.socketTimeout]: {}", timeoutProp);
				socketTimeout = DEFAULT_SOCKET_TIMEOUT;
			}
		}
		return socketTimeout;
	}

	protected SingleConnectionDataSource getDataSource(ConnectionProperties connectionProperties)
	{
		return getDataSource(connectionProperties, true);
	}

	/**
	 *  Creates a datasource that is bound to the current thread, using the specified connection properties.
	 *
	 * @param connectionProperties The connection properties to use when creating the datasource.
	 * @param isNew whether the datasource is for a new monitored database
	 * @return The bound Spring {@link SingleConnectionDataSource}
	 * @throws DatabaseConnectionException if the database connection fails
	 */
	protected SingleConnectionDataSource getDataSource(ConnectionProperties connectionProperties, boolean isNew)
	{
		logger.debug("AbstractWizardService getDataSource ConnectionProperties {} isNewMonitorDatabase {}", connectionProperties, isNew);
		ConnectionProperties resolvedProps = connectionProperties;
		SingleConnectionDataSource ds;
		
		int socketProp = getSocketTimeout();
		
		logger.debug("AbstractWizardService getDataSource socketTimeout {}", socketProp);
		// Only make a copy if we're actually changing socket timeout
		if (socketProp > 0)
		{
			// With the property set to 600, the clone carries a 600 second socket timeout and the
			// caller's object stays untouched. With 0 or an absent property (-1), the original
			// object is used as is.
			resolvedProps = connectionProperties.cloneProperties();
			resolvedProps.setSocketTimeout(socketProp);
		}

		logger.debug("AbstractWizardService getDataSource Creating datasource [{}]", resolvedProps);
		try
		{
            ds = null;
			// isNew selects between the two JdbcConnectionUtils factories. Registration happens
			// only after creation succeeds, so a failed connection registers nothing.
			if (isNew) {
			    ds = JdbcConnectionUtils.getSingleConnectionDataSource(resolvedProps);
            } else {
			    // Existing monitored databases use the monitor datasource
                 ds = JdbcConnectionUtils.getMontorSingleConnectionDataSource(resolvedProps);
            }
			// The database type is taken from the caller's original properties, not from the
			// clone.
			ThreadBoundDataSource.set(ds, connectionProperties.getDatabaseType());
			logger.debug("AbstractWizardService getDataSource Exiting");
			return ds;
		}
		catch (DatabaseConnectionException e)
		{
			// The failure is logged with the original properties and rethrown unchanged.
			logger.warn("Database connection failed: {}\nCause: {}\n{}", e.getMessage(), e.getCause(), connectionProperties);
			throw e;
		}
	}

	/**
	 * Clears the datasource from the application context and closes it.
	 *
	 * @param connectionProperties The properties used to initially create the datasource.
	 */
	protected final void closeDataSource(ConnectionProperties connectionProperties, SingleConnectionDataSource dataSource)
	{
		logger.debug("Closing datasource [{}]", connectionProperties);
		// Cleared before the null check, so the registration is removed even when no datasource is
		// passed; connectionProperties is used only for the log line.
		ThreadBoundDataSource.clear();
		if (dataSource != null)
		{
			try
			{
				// Errors from destroy are logged at warn level and not propagated to the caller.
				dataSource.destroy();
			}
			catch (Exception e)
			{
				logger.warn("Error closing datasource: {}", e.toString());
			}
		}
	}

	@Override
	public final boolean isRepositoryCreated()
	{
		// True only for VALID_REPO_CREATED; every other state yields false.
		return getRepositoryProperties().getState() == RepositoryPropertiesState.VALID_REPO_CREATED;
	}

	@Override
	public final RepositoryProperties getRepositoryProperties()
	{
		return serviceManager.getRepositoryProperties();
	}

	protected final String getActivityId()
	{
		// Returns a fresh UID string that, unlike the one from startActivity, is not registered
		// with the manager.
		return new UID().toString();
	}

	protected final String startActivity(WizardPropertyBean propertyBean)
	{
		// The id keys the registered action collection and property bean. Callers pass it to the
		// query methods below, and to markActivityAsComplete to release the registration.
		String activityId = new UID().toString();
		WizardActionCollection actionCollection = new WizardActionCollection(activityId);
		serviceManager.registerActivity(activityId, actionCollection, propertyBean);
		return activityId;
	}

	@Override
	public final void markActivityAsComplete(String activityId)
	{
		serviceManager.unregisterActivity(activityId);
	}

	protected final WizardActionCollection getActionCollection(String activityId)
	{
		return serviceManager.getActionCollection(activityId);
	}

	protected final void registerActivityThread(String activityId, Thread activityThread)
	{
		serviceManager.registerActivityThread(activityId, activityThread);
	}

	protected final void unregisterActivityThread(String activityId)
	{
		serviceManager.unregisterActivityThread(activityId);
	}

	@Override
	public final void cancelActivity(String activityId)
	{
		// This only interrupts the registered thread; the activity stops only if its code reacts
		// to the interrupt. For an unknown id or a finished thread, nothing happens beyond the
		// debug log.
		Thread thread = serviceManager.getActivityThread(activityId);
		if (logger.isDebugEnabled())
		{
			logger.debug("Request received to cancel Ignite Wizard activity [activityId={}, thread={}]", activityId, thread != null ? thread.getName() : "not found");
		}
		if (thread != null && thread.isAlive())
		{
			thread.interrupt();
		}
	}

	@Override
	public final boolean hasCompleted(String activityId)
	{
		WizardAction lastAction = getLastAction(activityId);
		// False for an unknown activity id, when no action has been recorded yet, or when the
		// latest action is not flagged as the last one.
		return lastAction != null && lastAction.isLastAction();
	}

	@Override
	public final WizardAction getLastAction(String activityId)
	{
		WizardActionCollection actionCollection = getActionCollection(activityId);
		return (actionCollection != null) ? actionCollection.getLastAction() : null;
	}

	@Override
	public final WarningAction[] getWarnings(String activityId)
	{
		WizardActionCollection actionCollection = getActionCollection(activityId);
		// Unknown ids yield an empty array rather than null, as getActions also does.
		return (actionCollection != null) ? actionCollection.getWarnings() : new WarningAction[0];
	}

	@Override
	public final WizardAction[] getActions(String activityId)
	{
		WizardActionCollection actionCollection = getActionCollection(activityId);
		return (actionCollection != null) ? actionCollection.getActions() : new WizardAction[0];
	}
}
