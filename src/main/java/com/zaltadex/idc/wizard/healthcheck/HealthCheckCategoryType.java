package com.zaltadex.idc.wizard.healthcheck;

import com.zaltadex.ignite.common.database.DatabaseType;

/**
 * An enumeration of categories of health checks that were evaluated on a particular database server (sometimes more than one per database engine).
 */
public enum HealthCheckCategoryType {

	/**
	 * The ids run from 0 upwards in declaration order and are exposed through toInt.
	 */
	ORACLE_INIT_PARAMETER(0, "Oracle Inititialization Parameter", DatabaseType.ORACLE),
	ORACLE_REDO_LOG_FILE(1, "Oracle Redo Log File", DatabaseType.ORACLE),
	MYSQL_INNODB_ENGINE(2, "MySQL InnoDB Engine", DatabaseType.MYSQL),
	MYSQL_FILE_PER_TABLE(3, "MySQL File Per Table", DatabaseType.MYSQL),
	MARIADB_INNODB_ENGINE(4, "MariaDB InnoDB Engine", DatabaseType.MARIADB),
	MARIADB_FILE_PER_TABLE(5, "MariaDB File Per Table", DatabaseType.MARIADB);

	private final int id;
	private final String description;
	private final DatabaseType dbType;

	HealthCheckCategoryType(final int id, final String description, final DatabaseType dbType) {
		this.id = id;
		this.description = description;
		this.dbType = dbType;
	}

	public int toInt() { return this.id; }

	/**
	 * The description doubles as the key that results use to store and find categories, so each
	 * description must be unique.
	 */
	@Override
	public String toString() { return this.description; }

	/**
	 * Return the {@link DatabaseType} that this {@link HealthCheckCategoryType} corresponds to, i.e. Oracle or MySQL. Note that several HealthCheckCategoryTypes may have the same associated DatabaseType, since there are multiple health checks evaluated per database.
	 * @return The {@link DatabaseType} associated with this category
	 */
	public DatabaseType getDatabaseType() {
		return this.dbType;
	}

}
