package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of validating a database for the wizard: the status (with a sub-status for findings
 * such as the look of an Amazon RDS instance), for a failed connection the reason and the
 * exception, and what was learned about the server on the way. Subclasses keep results of their
 * own as named properties.
 */
public abstract class AbstractDatabaseValidationResult {

	private final DatabaseType databaseType;
	/**
	 * This is null until set. Neither the status nor the sub-status has a default.
	 */
	private DatabaseStatus status;
	private DatabaseStatus subStatus;
	private ConnectionFailureReason connectionFailureReason;
	private Throwable connectionException;
	private boolean secureConnection;
	private boolean windowsAuthenticationOnly;
	private DatabaseVersion databaseVersion;
	/**
	 * Keyed by name, so subclasses must keep their names distinct. A later set replaces an earlier
	 * value, and a name never set reads as null.
	 */
	private final Map<String, Object> properties = new HashMap<>();

	/**
	 * The type is fixed at construction. Everything else starts unset: null, false, or an empty
	 * property map.
	 */
	protected AbstractDatabaseValidationResult(DatabaseType databaseType) {
		this.databaseType = databaseType;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	public DatabaseStatus getStatus() {
		return status;
	}

	public void setStatus(DatabaseStatus status) {
		this.status = status;
	}

	public DatabaseStatus getSubStatus() {
		return subStatus;
	}

	public void setSubStatus(DatabaseStatus subStatus) {
		this.subStatus = subStatus;
	}

	/**
	 * Marks the connection as failed, for the given reason.
	 */
	public void setFailedConnection(ConnectionFailureReason connectionFailureReason, Throwable connectionException) {
		setFailedConnection(DatabaseStatus.CONNECTION_FAILED, connectionFailureReason, connectionException);
	}

	/**
	 * Marks the connection as failed with the given status, for the given reason.
	 */
	public void setFailedConnection(DatabaseStatus status, ConnectionFailureReason connectionFailureReason,
	                                Throwable connectionException) {
		// The status is overwritten, not merged. The reason and the exception replace any set
		// before, and passing null clears them.
		this.status = status;
		this.connectionFailureReason = connectionFailureReason;
		this.connectionException = connectionException;
	}

	/**
	 * Null unless the connection failed.
	 */
	public ConnectionFailureReason getConnectionFailureReason() {
		return connectionFailureReason;
	}

	public Throwable getConnectionException() {
		return connectionException;
	}

	/**
	 * Sets only the exception, leaving the status and the reason as they are.
	 */
	public void setConnectionException(Throwable connectionException) {
		this.connectionException = connectionException;
	}

	/**
	 * Whether the connection was made with encryption.
	 */
	public boolean isSecureConnection() {
		return secureConnection;
	}

	public void setSecureConnection(boolean secureConnection) {
		this.secureConnection = secureConnection;
	}

	/**
	 * For SQL Server: whether the server accepts Windows authentication only.
	 */
	public boolean isWindowsAuthenticationOnly() {
		return windowsAuthenticationOnly;
	}

	public void setWindowsAuthenticationOnly(boolean windowsAuthenticationOnly) {
		this.windowsAuthenticationOnly = windowsAuthenticationOnly;
	}

	public DatabaseVersion getDatabaseVersion() {
		return databaseVersion;
	}

	public void setDatabaseVersion(DatabaseVersion databaseVersion) {
		this.databaseVersion = databaseVersion;
	}

	protected Object getProperty(String name) {
		return properties.get(name);
	}

	protected void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
