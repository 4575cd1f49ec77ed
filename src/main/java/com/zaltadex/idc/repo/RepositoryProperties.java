/*
 * Exposes the repository connection settings held by RepositoryPropertiesService as a
 * RepositoryProps, mostly passing getters straight through. On top of that it parses the database
 * type and socket timeout. It caches the database version read through the DAO. It creates and
 * saves a guid when none is stored. It also assembles a ConnectionProperties whose credentials
 * come from RepoCredentialsSupplier. The service and the DAO come through setters, and the
 * supplier through autowiring or its setter; all of them must be set before the getters that use
 * them are called.
 */
package com.zaltadex.idc.repo;

import com.zaltadex.idc.database.dao.DatabaseVersionDao;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.repo.utils.RepositoryGUIDLocator;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.CommonJdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.telletix.dpa.RepositoryProps;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;

import java.io.IOException;
import java.rmi.dgc.VMID;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class RepositoryProperties implements RepositoryProps {

	/**
	 * Logger for this class
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private RepositoryPropertiesService repositoryPropertiesService;
	private DatabaseVersionDao repositoryDatabaseVersionDao;
	/**
	 * Cached database version, null until a DAO lookup returns one.
	 */
	private DatabaseVersion repositoryDatabaseVersion;

	@Autowired
	private RepoCredentialsSupplier repoCredentialsSupplier;

	public void setRepoCredentialsSupplier(RepoCredentialsSupplier repoCredentialsSupplier) {
		this.repoCredentialsSupplier = repoCredentialsSupplier;
	}

	public void setRepositoryPropertiesService(final RepositoryPropertiesService repositoryPropertiesService) {
		this.repositoryPropertiesService = repositoryPropertiesService;
	}

	public void setRepositoryDatabaseVersionDao(final DatabaseVersionDao repositoryDatabaseVersionDao) {
		this.repositoryDatabaseVersionDao = repositoryDatabaseVersionDao;
	}

	@Override
	public DatabaseVersion getDatabaseVersion() {
		// The DAO must be set before this call, because synchronizing on null throws
		// NullPointerException; the lock makes concurrent first calls share one lookup.
		synchronized (repositoryDatabaseVersionDao) {
			if (repositoryDatabaseVersion == null) {
				try {
					// Only IllegalStateException is swallowed; any other exception from the DAO
					// propagates to the caller.
					repositoryDatabaseVersion = repositoryDatabaseVersionDao.getDatabaseVersion(getDatabaseType());
				} catch (IllegalStateException e) {
					// version stays unknown; it is looked up again on the next call
				}
			}
		}
		return repositoryDatabaseVersion;
	}

	@Override
	public String getName() {
		return repositoryPropertiesService.getName();
	}

	@Override
	public DatabaseType getDatabaseType() {
		String databaseType = repositoryPropertiesService.getDatabaseType();
		// Missing or blank text gives UNKNOWN; otherwise the trimmed text goes to fromString, e.g.
		// " oracle " is passed as "oracle".
		DatabaseType type = DatabaseType.UNKNOWN;
		if (StringUtils.hasText(databaseType)) {
			type = DatabaseType.fromString(databaseType.trim());
		}
		return type;
	}
	
	@Override
	public com.telletix.dpa.database.domain.enums.DatabaseType getRepositoryDatabaseType() {
		// Same parsed type, converted by toNewType into the other DatabaseType enum.
		return getDatabaseType().toNewType();
	}

	@Override
	public boolean isOracle8Repo() {
		//Hack to tell if we are connecting to an Oracle 8 repo.
		if(getDatabaseType() == DatabaseType.ORACLE) {
			// The version lookup happens only for Oracle. A null version, meaning no lookup has
			// succeeded yet, counts as not Oracle 8.
			DatabaseVersion databaseVersion = getDatabaseVersion();
			return databaseVersion != null && databaseVersion.getMajorVersionNumber() == 8;
		}
		return false;
	}

	@Override
	public String getRawDatabaseType() {
		return repositoryPropertiesService.getDatabaseType();
	}

	@Override
	public ConnectionProperties getConnectionProperties() {
		RepositoryPropertiesState state = getState();

		// With the file missing, failing to load or never loaded, callers get null instead of
		// properties.
		if (state == RepositoryPropertiesState.FILE_NOT_FOUND || state == RepositoryPropertiesState.ERROR_LOADING
				|| state == RepositoryPropertiesState.NOT_LOADED) {
			return null;
		}

		ConnectionProperties connectionProperties = new ConnectionProperties(getDatabaseType(), ConnectionTarget.REPOSITORY);
		// The method reference binds the supplier now, so it must be non-null here, but
		// getCredentials runs only when the stored supplier is invoked.
		connectionProperties.setCredentialsSupplier(repoCredentialsSupplier::getCredentials);
		connectionProperties.setHost(getHost());
		connectionProperties.setPort(getPort());
		connectionProperties.setDatabaseName(getDatabaseName());
		connectionProperties.setServiceName(getServiceName());
		connectionProperties.setOracleSID(getSID());
		connectionProperties.setOracleConnectionString(getOracleConnectDescriptor());
		connectionProperties.setOverrideUrl(getOverrideUrl());
		connectionProperties.setOverrideDriverClassName(getOverrideDriverClassName());
		connectionProperties.setAdditionalProperties(getAdditionalProperties());
		connectionProperties.setJdbcDriverProperties(getJdbcDriverProperties());
		connectionProperties.setSocketTimeout(getSocketTimeout());
		connectionProperties.setJdbcDriverName(getJdbcDriverName());
		// Only SQL Server with a user name that has a non-empty domain part uses Windows
		// authentication. Every other case, including every other database type, uses password
		// authentication.
		if (getDatabaseType() == DatabaseType.SQLSERVER &&
				connectionProperties.getFullUserName() != null &&
				!com.zaltadex.ignite.common.utils.StringUtils.isEmpty(ConnectionProperties.getDomain(connectionProperties.getFullUserName()))) {
			connectionProperties.setAuthenticationScheme(AuthenticationSchema.WINDOWS_AUTHENTICATION);
		} else {
			connectionProperties.setAuthenticationScheme(AuthenticationSchema.PASSWORD);
		}

		// The override class name supplants the JDBC driver enum so must be checked for first
		String overrideDriverClassName = getOverrideDriverClassName();
		if (com.zaltadex.ignite.common.utils.StringUtils.isNotEmpty(overrideDriverClassName)) {
			connectionProperties.setJdbcDriverClassName(overrideDriverClassName);
		} else {
			// With no override class name, the repo JDBC driver is chosen by
			// CommonJdbcConnectionUtils from the properties already set.
			CommonJdbcConnectionUtils.setRepoJdbcDriver(connectionProperties);
		}

		return connectionProperties;
	}

	public RepositoryPropertiesState getState() {
		return repositoryPropertiesService.getState();
	}

	public String getRepositoryState() {
		String state = null;
		// Returns null when the service has no state, otherwise the state's text.
		if (repositoryPropertiesService.getState() != null) {
			state = repositoryPropertiesService.getState().toString();
		}
		return state;
	}

	public String getIgniteState() {
		return IDCStateProviderService.getState().toString();
	}

	public String getUser() {
		// The user name comes from the credentials supplier, not from the properties file.
		return repoCredentialsSupplier.getUsername();
	}

	public String getGuid() {
		return getGuid(true);
	}

	public String getGuid(boolean create) {
		String guid = repositoryPropertiesService.getGuid();
		// If no guid with text is stored and create is true, a new VMID string becomes the guid.
		// Its hash from RepositoryGUIDLocator is stored beside it, and the file is rewritten.
		if (!StringUtils.hasText(guid) && create) {
			guid = new VMID().toString();
			repositoryPropertiesService.setGuid(guid);
			repositoryPropertiesService.setGuidHash(RepositoryGUIDLocator.guidHash(guid));
			try {
				repositoryPropertiesService.writeFile();
			} catch (Exception e) {
				// A failed write is only logged, and the new guid is still returned even though
				// the file was not updated.
				logger.warn("Unable to update the repository properties", e);
			}
		}
		return guid;
	}

	public String getHost() {
		return repositoryPropertiesService.getHost();
	}

	public String getPort() {
		return repositoryPropertiesService.getPort();
	}

	public String getServiceName() {
		return repositoryPropertiesService.getServiceName();
	}
	
	@Override
	public String getSID() {
		return repositoryPropertiesService.getSID();
	}
	
	@Override
	public String getOracleConnectDescriptor() {
		return repositoryPropertiesService.getOracleConnectDescriptor();
	}

	public String getDatabaseName() {
		return repositoryPropertiesService.getDatabaseName();
	}

	public String getJdbcDriverName() {
		return repositoryPropertiesService.getJdbcDriverName();
	}

	@Override
	public String getOverrideDriverClassName() {
		return repositoryPropertiesService.getOverrideDriverClassName();
	}

	@Override
	public String getOverrideUrl() {
		return repositoryPropertiesService.getOverrideUrl();
	}

	@NotNull
	@Override
	public Map<String, String> getAdditionalProperties() {
		return repositoryPropertiesService.getAdditionalProperties();
	}

	@NotNull
	@Override
	public Map<String, String> getJdbcDriverProperties() {
		return repositoryPropertiesService.getJdbcDriverProperties();
	}

	@Override
	public int getSocketTimeout() {
		// 3000 is returned only when the chosen text fails to parse. With no repo.properties
		// value, the system property is read with a default of "300". So no value anywhere gives
		// 300, while "abc" in either source logs a warning and gives 3000.
		int defaultSocketTimeout = 3000;
		String property = repositoryPropertiesService.getSocketTimeout();
		if (!StringUtils.hasText(property)) {
			final String com_zaltadex_repo_defaultTimeout = "com.zaltadex.idc.repo.defaultSocketTimeout";
			property = System.getProperty(com_zaltadex_repo_defaultTimeout, "300");
			try {
				defaultSocketTimeout = Integer.parseInt(property);
			} catch (NumberFormatException e) {
				logger.warn("Invalid value [{}] for system property [{}]", property, com_zaltadex_repo_defaultTimeout, e);
			}
		} else {
			try {
				defaultSocketTimeout = Integer.parseInt(property);
			} catch (NumberFormatException e) {
				logger.warn("Invalid value [{}] for property [{}] in repo.properties", property, RepositoryProperty.SO_TIMEOUT, e);
			}
		}
		return defaultSocketTimeout;
	}

	public String getDpas() {
		return repositoryPropertiesService.getDpas();
	}

	public ParameterScope getScope() {
		// Always repository scope, with a null scope id from getScopeId.
		return ParameterScope.REPOSITORY;
	}

	public Integer getScopeId() {
		return null;
	}

	public void loadProperties() throws IllegalStateException {
		repositoryPropertiesService.loadFile();
	}

	@Override
	public String toString() {
		return "Repo for host: " + getHost();
	}

	public Throwable getError() {
		return repositoryPropertiesService.getError();
	}

	public String getFilePath() {
		return repositoryPropertiesService.getFilePath();
	}

	public boolean isChanged() {
		return repositoryPropertiesService.isChanged();
	}

	public void setChanged(boolean changed) {
		repositoryPropertiesService.setChanged(changed);
	}

	public void changePassword(final String newPassword) throws IOException {
		// The password is stored with markChanged true and written at once. If the write throws
		// IOException, the caller gets it after the in-memory value has already changed.
		repositoryPropertiesService.setProperty(RepositoryProperty.PASSWORD, newPassword, true);
		repositoryPropertiesService.writeFile();
	}

	public CredentialsImpl getPropertiesCredentials() {
		// User and password come straight from the properties values, unlike getUser, which asks
		// the credentials supplier.
		return new CredentialsImpl(repositoryPropertiesService.getProperty(RepositoryProperty.USER),
				repositoryPropertiesService.getProperty(RepositoryProperty.PASSWORD));
	}
}
