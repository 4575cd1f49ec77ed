/*
 * Holds what the repoint wizard collects for one monitored database in a single repoint properties
 * object, which the host, port, database name and monitoring user accessors all read and write.
 * setDatabase replaces that object with one filled from the database's current registration, so
 * any field set before it is lost: call setDatabase first, then the field setters. clearData puts
 * back an empty object for a fresh choice.
 */
package com.zaltadex.idc.wizard.command;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRepointProperties;
import com.zaltadex.ignite.common.database.AuthenticationSchema;

/**
 * Wizard form state for repointing a monitored database: the database chosen and its new
 * connection and monitoring user, kept in the repoint properties the repoint service works on.
 */
public class RepointMonDbData extends IDCFormData {
	private static final long serialVersionUID = 1L;

	private int monitoredDatabaseId;
	/**
	 * Built empty up front so the delegating getters and setters work before any database is
	 * chosen.
	 */
	private MonitoredDatabaseRepointProperties repointProperties = new MonitoredDatabaseRepointProperties();

	public int getMonitoredDatabaseId() {
		return monitoredDatabaseId;
	}

	public void setMonitoredDatabaseId(int monitoredDatabaseId) {
		this.monitoredDatabaseId = monitoredDatabaseId;
	}

	/**
	 * Starts the repoint properties from the database's current registration: its type, name and
	 * connection.
	 */
	public void setDatabase(MonitoredDatabaseProperties database) {
		// A new object, typed by the database, replaces whatever the form held.
		repointProperties = new MonitoredDatabaseRepointProperties(database.getDatabaseType());
		// The monitoring user and password are not copied here; they reach the properties only
		// through setIgniteUser and setIgnitePassword.
		repointProperties.setOriginalDatabaseType(database.getDatabaseType());
		repointProperties.setDatabaseID(database.getId());
		repointProperties.setDisplayName(database.getName());
		repointProperties.setHost(database.getHost());
		repointProperties.setPort(database.getPort());
		repointProperties.setDatabaseName(database.getDatabaseName());
		repointProperties.setServiceName(database.getServiceName());
		repointProperties.setOracleSID(database.getOracleSID());
		repointProperties.setServerName(database.getInstanceName());
		repointProperties.setMachineName(database.getMachineName());
		repointProperties.setSslMode(database.getSslMode());
		repointProperties.setAdditionalProperties(database.getAdditionalProperties());
		repointProperties.setJdbcDriverProperties(database.getJdbcDriverProperties());
		repointProperties.setJdbcDriverClassName(database.getJdbcDriverClassName());
		repointProperties.setAuthenticationSchema(AuthenticationSchema.fromString(database.getAuthenticationScheme()));
		setDatabaseType(database.getDatabaseTypeString());
		setDbName(database.getName());
	}

	public MonitoredDatabaseRepointProperties getRepointProperties() {
		return repointProperties;
	}

	public String getHost() {
		return repointProperties.getHost();
	}

	public void setHost(String host) {
		repointProperties.setHost(host);
	}

	public String getPort() {
		return repointProperties.getPort();
	}

	public void setPort(String port) {
		// Surrounding blanks are dropped, so " 1433 " is kept as "1433"; null stays null.
		repointProperties.setPort(port == null ? null : port.trim());
	}

	public String getExistingDatabaseName() {
		return repointProperties.getDatabaseName();
	}

	public void setExistingDatabaseName(String databaseName) {
		repointProperties.setDatabaseName(databaseName);
	}

	@Override
	public String getIgniteUser() {
		return repointProperties.getMonitoringUser();
	}

	public void setIgniteUser(String igniteUser) {
		repointProperties.setMonitoringUser(igniteUser);
	}

	@Override
	public String getIgnitePassword() {
		return repointProperties.getMonitoringPassword();
	}

	public void setIgnitePassword(String ignitePassword) {
		repointProperties.setMonitoringPassword(ignitePassword);
	}

	/**
	 * Forgets the database chosen before.
	 */
	@Override
	public void clearData() {
		// monitoredDatabaseId keeps its value; only the properties and the connection-failed flag
		// are reset.
		repointProperties = new MonitoredDatabaseRepointProperties();
		setConnectionFailed(false);
	}
}
