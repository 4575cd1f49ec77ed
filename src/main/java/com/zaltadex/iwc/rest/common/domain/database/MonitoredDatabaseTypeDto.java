/*
 * Enumerates the database kinds the API accepts and returns. Each constant holds the internal
 * DatabaseType of the same name, which callers get through getDatabaseType.
 */
package com.zaltadex.iwc.rest.common.domain.database;

import com.zaltadex.ignite.common.database.DatabaseType;

/**
 * Monitored DB Type request/response DTO (used by API).
 */
public enum MonitoredDatabaseTypeDto {
    AZURESQLDB(DatabaseType.AZURESQLDB),
    AZURESQLMI(DatabaseType.AZURESQLMI),
    DB2(DatabaseType.DB2),
    MYSQL(DatabaseType.MYSQL),
    MARIADB(DatabaseType.MARIADB),
    ORACLE(DatabaseType.ORACLE),
    SQLSERVER(DatabaseType.SQLSERVER),
    SYBASE(DatabaseType.SYBASE),
    POSTGRESQL(DatabaseType.POSTGRESQL);

    /**
     * Set once per constant and never changed, so the mapping to DatabaseType is one-to-one and
     * fixed.
     */
    private final DatabaseType databaseType;

    MonitoredDatabaseTypeDto(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }
}
