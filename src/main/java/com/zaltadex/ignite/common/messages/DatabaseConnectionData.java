/*
 * Immutable value object that carries a database's name, host, port, vendor-specific identifiers
 * and type; every field is set once by a constructor and read back through getters.
 */
package com.zaltadex.ignite.common.messages;

import com.zaltadex.ignite.common.database.DatabaseType;

public class DatabaseConnectionData {
	private final String name;
	private final String host;
	/**
	 * The port is stored as a String, so no numeric parsing or range check happens here.
	 */
	private final String port;
	/**
	 * The constructors copy these vendor-specific identifiers without checks, so any of them may
	 * be null when a connection does not use it.
	 */
	private final String oracleServiceName;
	private final String oracleSid;
	private final String db2DefaultDb;
	private final DatabaseType databaseType;

	/*
	 * Constructs a message object
	 *
	 */
	public DatabaseConnectionData(String name, String host, String port, String oracleServiceName, String oracleSid,
			String db2DefaultDb) {
		// Delegates with a null DatabaseType, so getDatabaseType returns null for objects built
		// through this constructor.
		this(name, host, port, oracleServiceName, oracleSid, db2DefaultDb, null);
	}

	public DatabaseConnectionData(String name, String host, String port, String oracleServiceName, String oracleSid,
			String db2DefaultDb, DatabaseType databaseType) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.oracleServiceName = oracleServiceName;
		this.oracleSid = oracleSid;
		this.db2DefaultDb = db2DefaultDb;
		this.databaseType = databaseType;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getOracleServiceName() {
		return oracleServiceName;
	}

	public String getOracleSid() {
		return oracleSid;
	}

	public String getDb2DefaultDb() {
		return db2DefaultDb;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}
}
