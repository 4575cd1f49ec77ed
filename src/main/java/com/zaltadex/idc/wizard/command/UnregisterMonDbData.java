/*
 * Holds what the unregister wizard gathers about one monitored database and turns it into the
 * unregistration properties used for the removal. The chosen database's registration comes in
 * through setDatabase, which also copies its type and name into the inherited form fields.
 * getMonitoredDatabaseUnregistrationProperties later reads that type back to pick the database
 * type and the Oracle connection fields. The credentials and removal flags are set page by page.
 * clearData resets them together with the chosen database, so a new selection starts from empty
 * values.
 */
package com.zaltadex.idc.wizard.command;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

/**
 * Wizard form state for unregistering a monitored database: the database chosen, whether its
 * database objects and monitoring user are to be removed, and the administrator credentials needed
 * for that.
 */
public class UnregisterMonDbData extends IDCFormData {
	private static final long serialVersionUID = 1L;

	/**
	 * Id of the database currently chosen; it is copied as-is into the unregistration properties
	 * as the database id.
	 */
	private int monitoredDatabaseId;
	private int oldMonitoredDatabaseId;
	/**
	 * Registration of the chosen database, or null before one is set or after clearData; when
	 * null, the built properties carry no host, port, names or Oracle details.
	 */
	private MonitoredDatabaseProperties database;
	private String adminUser;
	private String adminPassword;
	private String igniteUser;
	private String ignitePassword;
	/**
	 * Passed straight through to the unregistration properties; both removal flags start false and
	 * clearData returns them to false.
	 */
	private boolean removeDatabaseObjects;
	private boolean removeIgniteUser;
	private boolean skipRemoveDBO;

	public int getMonitoredDatabaseId() {
		return monitoredDatabaseId;
	}

	public void setMonitoredDatabaseId(int monitoredDatabaseId) {
		this.monitoredDatabaseId = monitoredDatabaseId;
	}

	/**
	 * The database the form data was gathered for, so a change of selection can be detected.
	 */
	public int getOldMonitoredDatabaseId() {
		return oldMonitoredDatabaseId;
	}

	public void setOldMonitoredDatabaseId(int oldMonitoredDatabaseId) {
		this.oldMonitoredDatabaseId = oldMonitoredDatabaseId;
	}

	/**
	 * Also takes over the database's type and name for the wizard pages.
	 */
	public void setDatabase(MonitoredDatabaseProperties database) {
		this.database = database;
		// Null clears only the reference: the inherited type and name keep whatever values they
		// had before.
		if (database != null) {
			setDatabaseType(database.getDatabaseTypeString());
			setDbName(database.getName());
		}
	}

	public String getAdminUser() {
		return adminUser;
	}

	public void setAdminUser(String adminUser) {
		this.adminUser = adminUser;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	/**
	 * The monitoring user of the database.
	 */
	@Override
	public String getIgniteUser() {
		return igniteUser;
	}

	public void setIgniteUser(String igniteUser) {
		this.igniteUser = igniteUser;
	}

	@Override
	public String getIgnitePassword() {
		return ignitePassword;
	}

	public void setIgnitePassword(String ignitePassword) {
		this.ignitePassword = ignitePassword;
	}

	public boolean isRemoveDatabaseObjects() {
		return removeDatabaseObjects;
	}

	public void setRemoveDatabaseObjects(boolean removeDatabaseObjects) {
		this.removeDatabaseObjects = removeDatabaseObjects;
	}

	public boolean isRemoveIgniteUser() {
		return removeIgniteUser;
	}

	public void setRemoveIgniteUser(boolean removeIgniteUser) {
		this.removeIgniteUser = removeIgniteUser;
	}

	/**
	 * Set when the database objects cannot be removed because the connection cannot be validated.
	 */
	public boolean isSkipRemoveDBO() {
		return skipRemoveDBO;
	}

	public void setSkipRemoveDBO(boolean skipRemoveDBO) {
		this.skipRemoveDBO = skipRemoveDBO;
	}

	/**
	 * Builds the unregistration properties of the selected database, connecting with password
	 * authentication; the administrator credentials are included when asked for.
	 */
	public MonitoredDatabaseUnregistrationProperties getMonitoredDatabaseUnregistrationProperties(boolean includeAdministrator) {
		// The type is read from the inherited form field that setDatabase filled, not from the
		// database object, so it is available even when database is null.
		DatabaseType databaseType = DatabaseType.fromString(getDatabaseType());
		MonitoredDatabaseUnregistrationProperties properties = new MonitoredDatabaseUnregistrationProperties(databaseType);
		properties.setDatabaseID(monitoredDatabaseId);
		if (database != null) {
			properties.setHost(database.getHost());
			properties.setPort(database.getPort());
			properties.setDatabaseName(database.getDatabaseName());
			properties.setServiceName(database.getServiceName());
			properties.setServerName(database.getInstanceName());
			properties.setMachineName(database.getMachineName());
			properties.setSslMode(database.getSslMode());
			properties.setAdditionalProperties(database.getAdditionalProperties());
			properties.setJdbcDriverProperties(database.getJdbcDriverProperties());
			properties.setDisplayName(database.getName());
			// Only Oracle databases get the SID, database name and connection option; other types
			// leave these unset.
			if (databaseType == DatabaseType.ORACLE) {
				properties.setOracleSID(database.getOracleSID());
				properties.setOracleDatabaseName(database.getOracleDBName());
				String connectionString = database.getOracleConnectionString();
				// An empty connection string sets no connection option. A full connect descriptor
				// goes in under the descriptor option, and any other text goes in as a connect
				// name under the naming option.
				if (!StringUtils.isEmpty(connectionString)) {
					if (JdbcConnectionUtils.isFullOracleConnectDescriptor(connectionString)) {
						properties.setOracleConnectionOption(ORACLE_CONNECT_OPTION_DESCRIPTOR);
						properties.setOracleConnectDescriptor(connectionString);
					} else {
						properties.setOracleConnectionOption(ORACLE_CONNECT_OPTION_NAMING);
						properties.setOracleConnectName(connectionString);
					}
				}
			}
		}
		// Password authentication is set whatever schema the registration holds, because the
		// schema is not copied from the database.
		properties.setAuthenticationSchema(AuthenticationSchema.PASSWORD);
		// Whether the database is on Amazon RDS or on Azure comes from inherited form state, not
		// from the registration object.
		properties.setAmazonRDS(isAmazonRDS());
		properties.setOnAzure(isOnAzure());
		properties.setMonitoringUser(igniteUser);
		properties.setMonitoringPassword(ignitePassword);
		properties.setRemoveDBObjects(removeDatabaseObjects);
		properties.setRemoveIgniteUser(removeIgniteUser);
		// Without includeAdministrator the administrator fields stay unset and the administrator
		// user is not marked as available.
		if (includeAdministrator) {
			properties.setAdminUserAvailable(true);
			properties.setAdministratorUser(adminUser);
			properties.setAdministratorPassword(adminPassword);
		}
		return properties;
	}

	/**
	 * Forgets everything gathered for the previously selected database.
	 */
	@Override
	public void clearData() {
		// Goes through setDatabase so that its null check skips copying a type and name.
		setDatabase(null);
		setAdminUser(null);
		setAdminPassword(null);
		setIgniteUser(null);
		setIgnitePassword(null);
		setRemoveDatabaseObjects(false);
		setRemoveIgniteUser(false);
		setSkipRemoveDBO(false);
		// Also resets the inherited connection failure flag, so a failure on the earlier database
		// does not carry over.
		setConnectionFailed(false);
	}
}
