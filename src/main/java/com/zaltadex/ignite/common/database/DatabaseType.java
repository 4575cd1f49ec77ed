package com.zaltadex.ignite.common.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The database types the product monitors or keeps its repository in. The string form is the
 * value stored in the repository (COND.DB_TYPE, repo.properties); the type code is the short
 * form used in licence consumer ids and allocation rows.
 */
public enum DatabaseType {
	//          id, code, string,                       separator, port, text,  plan,  deadlock, microsoft, current definitions, SQL examples, SQL map
	UNKNOWN(     0, "U", "Unknown",                      ";", null,  false, false, false, false, false, false, false),
	/**
	 * Each type code is one letter and must stay unique, because fromTypeCode returns the first
	 * match and the codes appear in stored data.
	 */
	ORACLE(      1, "O", "Oracle",                       ";", 1521,  true,  true,  false, false, true,  false, false),
	SQLSERVER(   2, "S", "SQL Server",                   ";", 1433,  true,  true,  true,  true,  true,  false, false),
	SYBASE(      3, "Y", "Sybase",                       ";", 5000,  false, false, false, false, false, false, false),
	DB2(         4, "D", "DB2",                          ";", 50000, false, false, false, false, false, false, false),
	/**
	 * MySQL, MariaDB and PostgreSQL join additional properties with '&', and the others use ';'.
	 */
	MYSQL(       5, "M", "MySQL",                        "&", 3306,  false, true,  false, false, true,  true,  true),
	AZURESQLDB(  6, "A", "Azure SQL Database",           ";", 1433,  true,  true,  true,  true,  true,  false, false),
	AZURESQLMI(  7, "I", "Azure SQL Managed Instance",   ";", 1433,  true,  true,  true,  true,  true,  false, false),
	MARIADB(     8, "R", "MariaDB",                      "&", 3306,  false, false, false, false, false, true,  true),
	POSTGRESQL(  9, "P", "PostgreSQL",                   "&", 5432,  true,  true,  false, false, true,  true,  true)
	;

	/**
	 * Number of real database types, UNKNOWN not counted.
	 */
	public static final int DB_TYPES = values().length - 1;

	private final int id;
	private final String typeCode;
	private final String string;
	private final String propertySeparator;
	private final Integer defaultPort;
	private final boolean textPollRequired;
	private final boolean planPollRequired;
	private final boolean deadlockPollSupported;
	private final boolean microsoftDatabase;
	private final boolean currentDefinitionsSupported;
	private final boolean supportsSqlExamples;
	private final boolean supportsSqlMapping;

	private DatabaseType(int id, String typeCode, String string, String propertySeparator, Integer defaultPort,
			boolean textPollRequired, boolean planPollRequired, boolean deadlockPollSupported,
			boolean microsoftDatabase, boolean currentDefinitionsSupported, boolean supportsSqlExamples,
			boolean supportsSqlMapping) {
		this.id = id;
		this.typeCode = typeCode;
		this.string = string;
		this.propertySeparator = propertySeparator;
		this.defaultPort = defaultPort;
		this.textPollRequired = textPollRequired;
		this.planPollRequired = planPollRequired;
		this.deadlockPollSupported = deadlockPollSupported;
		this.microsoftDatabase = microsoftDatabase;
		this.currentDefinitionsSupported = currentDefinitionsSupported;
		this.supportsSqlExamples = supportsSqlExamples;
		this.supportsSqlMapping = supportsSqlMapping;
	}

	public int getId() {
		return id;
	}

	public String getTypeCode() {
		return typeCode;
	}

	/**
	 * The value stored in the repository for this type.
	 */
	public String getString() {
		return string;
	}

	public String getDisplayName() {
		return string;
	}

	/**
	 * Separator between the key=value pairs of additional JDBC properties in this type's URL.
	 */
	public String getPropertySeparator() {
		return propertySeparator;
	}

	/**
	 * The usual listener port of the type; null for UNKNOWN.
	 */
	public Integer getDefaultPort() {
		return defaultPort;
	}

	public boolean isTextPollRequired() {
		return textPollRequired;
	}

	public boolean isPlanPollRequired() {
		return planPollRequired;
	}

	public boolean isDeadlockPollSupported() {
		return deadlockPollSupported;
	}

	/**
	 * SQL Server and the Azure SQL types.
	 */
	public boolean isMicrosoftDatabase() {
		return microsoftDatabase;
	}

	public boolean isCurrentDefinitionsSupported() {
		return currentDefinitionsSupported;
	}

	/**
	 * Whether SQL examples are polled and stored for the type.
	 */
	public boolean getSupportsSqlExamples() {
		return supportsSqlExamples;
	}

	/**
	 * Whether the repository maps the type's own statement ids to SQL hashes (CON_SQL_MAP).
	 */
	public boolean getSupportsSqlMapping() {
		return supportsSqlMapping;
	}

	/**
	 * Orders types by display name, ignoring case.
	 */
	public int compareByDisplayName(DatabaseType other) {
		// Unlike the natural enum order, which follows declaration. For example, "MySQL" sorts
		// before "Oracle" and after "MariaDB".
		return getDisplayName().compareToIgnoreCase(other.getDisplayName());
	}

	/**
	 * Matches the stored string, the display name or the constant name, ignoring case and
	 * surrounding blanks, so "SQL Server" and "sqlserver" both give SQLSERVER. Null or unmatched
	 * values give UNKNOWN.
	 */
	public static DatabaseType fromString(String value) {
		if (value != null) {
			// The value is trimmed once and compared with both the stored string and the constant
			// name, so " sql server " and "AZURESQLDB" both match. The display name is the stored
			// string, so it needs no separate test.
			String trimmed = value.trim();
			for (DatabaseType type : values()) {
				if (type.string.equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * Strict lookup by type code (case-sensitive).
	 *
	 * @throws IllegalArgumentException when no type has the code
	 */
	public static DatabaseType fromTypeCode(String typeCode) {
		for (DatabaseType type : values()) {
			// equals is called on each type's own code, so a null argument matches nothing and
			// ends in the IllegalArgumentException rather than a NullPointerException.
			if (type.typeCode.equals(typeCode)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown database type code [" + typeCode + "]");
	}

	/**
	 * Every type except UNKNOWN, in declaration order.
	 */
	public static List<DatabaseType> getValidTypes() {
		List<DatabaseType> types = new ArrayList<>();
		for (DatabaseType type : values()) {
			if (type != UNKNOWN) {
				types.add(type);
			}
		}
		// The list is unmodifiable and built fresh on every call.
		return Collections.unmodifiableList(types);
	}

	/**
	 * The same type in the newer enum of the database modules.
	 */
	public com.telletix.dpa.database.domain.enums.DatabaseType toNewType() {
		// Passes the constant name, such as "AZURESQLMI", not the stored string.
		return com.telletix.dpa.database.domain.enums.DatabaseType.fromString(name());
	}

	@Override
	public String toString() {
		// Gives the stored string, such as "SQL Server", not the constant name. fromString accepts
		// either, so the round trip holds.
		return string;
	}
}
