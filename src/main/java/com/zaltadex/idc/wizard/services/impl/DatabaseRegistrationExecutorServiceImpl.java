/*
 * Registers a database for monitoring by running the repository-schema registration service
 * against the repository connection, then writes that database's per-database parameters; it also
 * answers whether a database is already registered, partially unregistered, uniquely named, or is
 * the repository itself, and publishes a registration event. In registerDatabase, the incoming
 * properties are converted to the wizard's form, registration records its steps in a fresh
 * WizardActionCollection, and only the last recorded action decides success. The database ID that
 * the parameter updates use is read from the converted object after registration runs.
 * Collaborators arrive through setters and must be set before any method that uses them.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaConfigAlias;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.idc.wizard.converter.WizardDomainObjectsConverter;
import com.zaltadex.idc.wizard.dao.RepositoryConfigurationDao;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.services.springevents.MonitorRegisteredEvent;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.parameters.FeatureState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.telletix.dpa.core.domain.Version;
import com.telletix.dpa.core.domain.VersionRange;
import com.telletix.dpa.database.oracle.OracleVersion;
import com.telletix.dpa.database.oracle.properties.domain.OracleDatabaseProperties;
import com.telletix.dpa.database.properties.domain.DatabaseClusterProperties;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.registration.DatabaseRegistrationExecutorService;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.sqlserver.properties.domain.SqlServerDatabaseProperties;
import com.telletix.dpa.repository.dao.OracleRepositoryServerInfoDao;
import com.telletix.dpa.repository.dao.SqlServerRepositoryServerInfoDao;
import com.telletix.dpa.rest.HttpStatus;

import java.rmi.server.UID;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class DatabaseRegistrationExecutorServiceImpl implements DatabaseRegistrationExecutorService
		, ApplicationEventPublisherAware
{

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseRegistrationExecutorServiceImpl.class);

	private IgniteParameterService parameterService;
	private WizardDomainObjectsConverter domainObjectsConverter;
	private RepositoryProperties repositoryProperties;
	private OracleRepositoryServerInfoDao oracleRepositoryServerInfoDao;
	private SqlServerRepositoryServerInfoDao sqlServerRepositoryServerInfoDao;
	private RepositoryConfigurationDao repositoryConfigurationDao;
	/**
	 * Performs the registration itself and records each step as a WizardAction in the collection
	 * it is given.
	 */
	private RepositorySchemaRegisterDatabaseService repoRegisterDbService;
	private RepositoryDao repositoryDao;
	/**
	 * Set by Spring through ApplicationEventPublisherAware; notifyListeners needs it.
	 */
	private ApplicationEventPublisher publisher;

	public void setParameterService(IgniteParameterService parameterService)
	{
		this.parameterService = parameterService;
	}

	public void setRepositoryProperties(RepositoryProperties repositoryProperties)
	{
		this.repositoryProperties = repositoryProperties;
	}

	public void setOracleRepositoryServerInfoDao(OracleRepositoryServerInfoDao oracleRepositoryServerInfoDao)
	{
		this.oracleRepositoryServerInfoDao = oracleRepositoryServerInfoDao;
	}

	public void setSqlServerRepositoryServerInfoDao(SqlServerRepositoryServerInfoDao sqlServerRepositoryServerInfoDao)
	{
		this.sqlServerRepositoryServerInfoDao = sqlServerRepositoryServerInfoDao;
	}

	public void setRepositoryConfigurationDao(RepositoryConfigurationDao repositoryConfigurationDao)
	{
		this.repositoryConfigurationDao = repositoryConfigurationDao;
	}

	public void setRepoRegisterDbService(RepositorySchemaRegisterDatabaseService repoRegisterDbService)
	{
		this.repoRegisterDbService = repoRegisterDbService;
	}

	public void setDomainObjectsConverter(WizardDomainObjectsConverter domainObjectsConverter)
	{
		this.domainObjectsConverter = domainObjectsConverter;
	}

	public void setRepositoryDao(RepositoryDao repositoryDao)
	{
		this.repositoryDao = repositoryDao;
	}

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher publisher)
	{
		this.publisher = publisher;
	}

	@Override
	public int registerDatabase(DatabaseRegistrationProperties registrationProperties)
	{
		LOGGER.trace("registerDatabase(registrationProperties = [{}])", registrationProperties);

		// Registration runs against the repository's own connection, not against the database
		// being registered.
		final ConnectionProperties connectionProperties = this.repositoryProperties.getConnectionProperties();
		// The database ID that is logged and returned below is read from this same object after
		// execute runs.
		MonitoredDatabaseRegistrationProperties monDbRegistrationProperties = this.domainObjectsConverter.toMonDbRegistrationProperties(registrationProperties);
		// A new UID gives each registration run its own collection identifier.
		WizardActionCollection actions = new WizardActionCollection(new UID().toString());

		this.repoRegisterDbService.execute(connectionProperties, monDbRegistrationProperties, actions);

		// Only the final action is checked, so a failure recorded earlier but followed by another
		// action does not throw here.
		WizardAction lastAction = actions.getLastAction();
		// action type 2 marks a failed operation
		if (lastAction.getActionType() == 2)
		{
			// The failing action's description becomes the error message, reported with HTTP 500.
			throw new DpaException(ExceptionCode.GENERAL_EXCEPTION, MessageSeverity.ERROR,
					HttpStatus.INTERNAL_SERVER_ERROR, lastAction.getDescription());
		}

		LOGGER.info("Database Instance [{}], has been registered for monitoring with ID [{}]"
				, registrationProperties.getDisplayName(), monDbRegistrationProperties.getDatabaseID());

		// Parameters are written only after a successful registration, since they are keyed by the
		// new database ID.
		updateDatabaseParameters(monDbRegistrationProperties);
		return monDbRegistrationProperties.getDatabaseID();
	}

	@Override
	public boolean isDatabaseRegistered(DatabaseRegistrationProperties registrationProperties)
	{
		LOGGER.trace("isDatabaseRegistered(registrationProperties = [{}])", registrationProperties);

		final AbstractWizardPropertyBean wizardPropertiesBean = this.domainObjectsConverter.toWizardPropertiesBean(registrationProperties);
		// The DAO gets the parameter service and repository properties along with the converted
		// bean to decide the match.
		return this.repositoryConfigurationDao.isDatabaseRegistered(
				wizardPropertiesBean, this.parameterService, this.repositoryProperties);
	}

	@Override
	public boolean isDatabasePartiallyUnregistered(String displayName)
	{
		LOGGER.trace("isDatabasePartiallyUnregistered(displayName = [{}])", displayName);

		return this.repositoryConfigurationDao.isDatabasePartiallyUnregistered(displayName);
	}

	@Override
	public boolean isDatabaseDisplayNameUnique(String displayName)
	{
		LOGGER.trace("isDatabaseDisplayNameUnique(displayName = [{}])", displayName);

		// The name comparison is exact and case-sensitive, so "Prod" and "prod" count as
		// different; with no monitored databases the result is true.
		return this.repositoryDao.getMonitoredDatabases(true).stream().noneMatch(database -> database.getName().equals(displayName));
	}

	@Override
	public boolean isDatabaseRepository(DatabaseProperties registrationProperties)
	{
		LOGGER.trace("isDatabaseRepository(registrationProperties = [{}])", registrationProperties);

		final ConnectionProperties connectionProperties = this.repositoryProperties.getConnectionProperties();
		// The two DatabaseType enums are bridged by their string form.
		final DatabaseType databaseType = DatabaseType.fromString(registrationProperties.getType().toString());
		boolean repositoryDatabase = false;
		// A database of a different type than the repository can never be the repository, so no
		// repository lookup is made and the result stays false.
		if (databaseType == connectionProperties.getDatabaseType())
		{
			String repositoryInstanceName;
			switch (databaseType)
			{
				case SQLSERVER:
					repositoryInstanceName = this.sqlServerRepositoryServerInfoDao.getHostName();
					// The repository host name is compared with the registered server name
					// ignoring case, so "DBHOST" matches "dbhost".
					repositoryDatabase = repositoryInstanceName.equalsIgnoreCase(((SqlServerDatabaseProperties) registrationProperties).getServerName());
					break;

				case ORACLE:
					OracleDatabaseProperties oracleProperties = (OracleDatabaseProperties) registrationProperties;
					Set<String> racNodes = new HashSet<>();
					if (oracleProperties.isRac())
					{
						// Null hosts are dropped and the rest upper-cased, so the membership test
						// below is effectively case-insensitive.
						racNodes = oracleProperties.getRacNodes().stream()
								.map(DatabaseClusterProperties::getHost).filter(Objects::nonNull)
								.map(String::toUpperCase)
								.collect(Collectors.toSet());
					}
					// A pluggable database is identified by its database name, any other by its
					// instance name.
					String monitoredOracleInstanceName = oracleProperties.isPdb() ? oracleProperties.getDatabaseName() : oracleProperties.getInstanceName();
					Version repositoryVersion = oracleRepositoryServerInfoDao.getDatabaseVersion();

					// From version 12 on, a multitenant repository is identified by its container
					// name; older or non-multitenant ones by instance name.
					if (VersionRange.lowerBound(OracleVersion._12).contains(repositoryVersion) && oracleRepositoryServerInfoDao.isMultitenant())
					{
						repositoryInstanceName = oracleRepositoryServerInfoDao.getContainerName();
					}
					else
					{
						repositoryInstanceName = oracleRepositoryServerInfoDao.getInstanceName();
					}

					String repositoryHost = oracleRepositoryServerInfoDao.getHostName();

					// All three must hold: instance names equal ignoring case, a non-null
					// repository host, and that host either among the RAC nodes or equal to the
					// single host. For example, instance "ORCL" on host "db1" matches a non-RAC
					// registration of "orcl" on "DB1".
					repositoryDatabase = StringUtils.equalsIgnoreCase(repositoryInstanceName, monitoredOracleInstanceName) &&
							repositoryHost != null && (oracleProperties.isRac() ? racNodes.contains(repositoryHost.toUpperCase())
									: repositoryHost.equalsIgnoreCase(oracleProperties.getHost()));
					break;

				case MYSQL:
					repositoryInstanceName = connectionProperties.getHost();
					// Host is compared ignoring case and port numerically; host "DB1", port 3306
					// matches a repository at "db1" with port "3306". A non-numeric repository
					// port makes parseInt throw NumberFormatException.
					repositoryDatabase = StringUtils.equalsIgnoreCase(registrationProperties.getHost(), connectionProperties.getHost()) &&
							registrationProperties.getPort() == Integer.parseInt(connectionProperties.getPort());
					break;

				default:
					// Reached only when the type matches the repository's type but has no check
					// above.
					throw new IllegalArgumentException("Check for database is repository is not implemented for dbType = " + databaseType);
			}
			// Logged only when the types matched and a check ran.
			LOGGER.debug("Repository instance name = [{}]", repositoryInstanceName);
		}
		return repositoryDatabase;
	}

	@Override
	public void notifyListeners(int databaseId, DatabaseProperties databaseProperties)
	{
		LOGGER.trace("notifyListeners(dbId = [{}], dbProperties = [{}])", databaseId, databaseProperties);

		// The Spring event is published before the static state notification, so listeners see it
		// first.
		this.publisher.publishEvent(createMonitorRegisteredEvent(databaseId, databaseProperties));
		IDCStateProviderService.notifyDatabaseRegistered(databaseId);
	}

	private MonitorRegisteredEvent createMonitorRegisteredEvent(int databaseId, DatabaseProperties databaseProperties)
	{
		// This is the properties' own DatabaseType enum, not the one used in isDatabaseRepository.
		com.telletix.dpa.database.domain.enums.DatabaseType databaseType = databaseProperties.getType();

		switch (databaseType)
		{
			case POSTGRESQL:
				return new MonitorRegisteredEvent(this, databaseId, new MonitorRegisteredEvent.PostgreSqlDetails());

			case SQLSERVER:
				return new MonitorRegisteredEvent(this, databaseId, new MonitorRegisteredEvent.SQLServerDetails());

			case SYBASE:
				return new MonitorRegisteredEvent(this, databaseId, new MonitorRegisteredEvent.SybaseDetails());
			case ORACLE:
				OracleDatabaseProperties oracleProperties = (OracleDatabaseProperties) databaseProperties;
				String mac = databaseProperties.getMachineName();
				// The one creation date serves as install date and as both the database and
				// container creation dates below.
				long installDate = oracleProperties.getCreationDate();

				DatabaseInformation info = new DatabaseInformation();
				info.setDbName(oracleProperties.getDatabaseName());
				info.setCdbName(oracleProperties.getContainerName());
				info.setDbId(oracleProperties.getDatabaseNumber());
				info.setCdbDbId(oracleProperties.getCdbDbId());
				info.setContainerID(oracleProperties.getContainerId());
				info.setDbCreateDate(oracleProperties.getCreationDate());
				info.setCdbCreateDate(oracleProperties.getCreationDate());
				info.setMultitenant(oracleProperties.isMultitenant());

				// Only Oracle carries real details: database identity, RAC flag, machine name and
				// install date; the other types get empty detail objects.
				MonitorRegisteredEvent.OracleDetails oracleDetails = new MonitorRegisteredEvent.OracleDetails(info, oracleProperties.isRac(), mac, installDate);

				return new MonitorRegisteredEvent(this, databaseId, oracleDetails);

			case MYSQL:
				return new MonitorRegisteredEvent(this, databaseId, new MonitorRegisteredEvent.MySqlDetails());
			case MARIADB:
				return new MonitorRegisteredEvent(this, databaseId, new MonitorRegisteredEvent.MariaDBDetails());
		default:
		  // Any type without a case here throws, so notifyListeners fails for it before the state
		  // notification.
		  throw new IllegalArgumentException("Invalid database type [" + databaseType + "]");
		}
	}

	private void updateDatabaseParameters(MonitoredDatabaseRegistrationProperties monDbRegistrationProperties)
	{
		final int databaseId = monDbRegistrationProperties.getDatabaseID();
		final DatabaseType databaseType = monDbRegistrationProperties.getDatabaseType();

		// Deployment location is written first, for every database type.
		updateDatabaseDeployment(monDbRegistrationProperties);

		// Any Amazon RDS database, whatever its type, gets SQLSTATS_LIMITED set to true.
		if (monDbRegistrationProperties.isAmazonRDS())
		{
			this.parameterService.updateDatabaseParameterValue(databaseId,
					Parameter.SQLSTATS_LIMITED, ParameterValue.TRUE_VALUE);
		}
		// The branches form one else-if chain, so at most one type-specific parameter group is
		// written; an RDS SQL Server gets both this and SQLSTATS_LIMITED.
		if (databaseType == DatabaseType.SQLSERVER && (monDbRegistrationProperties.isAmazonRDS() || monDbRegistrationProperties.isGoogleCloud()))
		{
			// Set parameter for Deadlock Poll Name on cloud-hosted SQL Server instances
			ParameterValue parameterValue = new ParameterValue("system_health");
			this.parameterService.updateDatabaseParameterValue(databaseId,
					Parameter.DEADLOCK_POLL_SQL_SERVER_SESSION_NAME, parameterValue);
		}
		else if (databaseType == DatabaseType.DB2)
		{
			// The DB2 value is whatever Db2Utils derives from the parameter service, copied into
			// this database's own parameter.
			ParameterValue parameterValue = new ParameterValue(Db2Utils.isDb2MonitorSingleDatabase(this.parameterService));
			this.parameterService.updateDatabaseParameterValue(databaseId,
					Parameter.DB2_MONITOR_SINGLE_DB, parameterValue);
		}
		else if (databaseType == DatabaseType.ORACLE)
		{
			boolean predicateCollectionSupported = PlanUtils.isPredicateCollectionSupported(monDbRegistrationProperties.getDatabaseVersion());
			// Versions that support predicate collection get AUTO_ON, others AUTO_OFF, stored as
			// the enum's string form.
			ParameterValue parameterValue = new ParameterValue(predicateCollectionSupported ? FeatureState.AUTO_ON.toString() : FeatureState.AUTO_OFF.toString());
			this.parameterService.updateDatabaseParameterValue(databaseId, Parameter.PLANPOLL_COLLECT_PREDICATES, parameterValue);
		}
		else if (databaseType == DatabaseType.MYSQL || databaseType == DatabaseType.MARIADB)
		{
			// On Azure the alias is forced to AS_IS regardless of the configured alias; elsewhere
			// the configured alias's name is stored.
			ParameterValue parameterValueForPerformanceSchemaAlias =
					new ParameterValue(monDbRegistrationProperties.isOnAzure()? PerformanceSchemaConfigAlias.AS_IS.name() :
								monDbRegistrationProperties.getPerformanceSchemaDPAConfigAlias().name());
			this.parameterService.updateDatabaseParameterValue(databaseId, Parameter.MYSQL_OR_MARIADB_PERFORMANCE_SCHEMA,
					parameterValueForPerformanceSchemaAlias);
			// The performance schema state is stored by its enum name for both MySQL and MariaDB.
			ParameterValue parameterValueForPerformanceSchemaState =
					new ParameterValue(monDbRegistrationProperties.getPerformanceSchemaState().name());
			this.parameterService.updateDatabaseParameterValue(databaseId, Parameter.MYSQL_OR_MARIADB_PS_STATE,
					parameterValueForPerformanceSchemaState);

		}
	}

	private void updateDatabaseDeployment(AbstractWizardPropertyBean monDbRegistrationProperties)
	{
		DeploymentLocationType deploymentLocationType;
		// Checks run in order AMAZON, AZURE, GOOGLE, so a connection flagged for more than one
		// cloud records the first match; with no flag set the location is ON_PREMISE. These flags
		// come from the connection properties, while the RDS check in updateDatabaseParameters
		// reads the bean's own flag.
		if (monDbRegistrationProperties.getConnectionProperties().isAmazonRDS())
		{
			deploymentLocationType = DeploymentLocationType.AMAZON;
		}
		else if (monDbRegistrationProperties.getConnectionProperties().isOnAzure())
		{
			deploymentLocationType = DeploymentLocationType.AZURE;
		}
		else if (monDbRegistrationProperties.getConnectionProperties().isGoogleCloud())
		{
			deploymentLocationType = DeploymentLocationType.GOOGLE;
		}
		else
		{
			deploymentLocationType = DeploymentLocationType.ON_PREMISE;
		}

		// The parameter stores the enum's string form, e.g. "AZURE" for an Azure connection.
		ParameterValue databaseDeploymentParameterValue = new ParameterValue(deploymentLocationType.toString());

		this.parameterService.updateDatabaseParameterValue(monDbRegistrationProperties.getDatabaseID(),
				Parameter.DATABASE_DEPLOYMENT, databaseDeploymentParameterValue);
	}
}
