package com.zaltadex.idc.wizard.dao.impl.domain;

import com.zaltadex.ignite.common.database.DatabaseType;

/**
 * The engine edition SQL Server reports as SERVERPROPERTY('EngineEdition'), with the database type
 * it is monitored as.
 */
public enum SqlServerEngineEdition {
	/**
	 * -1 matches no listed edition. It is what fromInt falls back to for null or an unlisted
	 * number.
	 */
	UNKNOWN(-1, DatabaseType.UNKNOWN),
	PERSONAL(1, DatabaseType.SQLSERVER),
	STANDARD(2, DatabaseType.SQLSERVER),
	ENTERPRISE(3, DatabaseType.SQLSERVER),
	EXPRESS(4, DatabaseType.SQLSERVER),
	/**
	 * Only this edition and the managed instance map to their own Azure types. Every other
	 * edition, Synapse and Edge included, is monitored as SQL Server.
	 */
	AZURE_SQL_DATABASE(5, DatabaseType.AZURESQLDB),
	AZURE_SYNAPSE_ANALYTICS(6, DatabaseType.SQLSERVER),
	AZURE_SQL_MANAGED_INSTANCE(8, DatabaseType.AZURESQLMI),
	AZURE_SQL_EDGE(9, DatabaseType.SQLSERVER),
	AZURE_SYNAPSE_SERVERLESS(11, DatabaseType.SQLSERVER);

	private final int edition;
	private final DatabaseType databaseType;

	SqlServerEngineEdition(int edition, DatabaseType databaseType) {
		this.edition = edition;
		this.databaseType = databaseType;
	}

	public int getEdition() {
		return edition;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	/**
	 * @return the edition with the given number; UNKNOWN for null or an unknown number
	 */
	public static SqlServerEngineEdition fromInt(Integer edition) {
		if (edition != null) {
			for (SqlServerEngineEdition engineEdition : values()) {
				// intValue unboxes only after the null check. The first match wins, and the
				// numbers are unique.
				if (engineEdition.edition == edition.intValue()) {
					return engineEdition;
				}
			}
		}
		return UNKNOWN;
	}
}
