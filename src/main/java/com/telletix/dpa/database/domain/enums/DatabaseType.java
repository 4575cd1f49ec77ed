package com.telletix.dpa.database.domain.enums;

/**
 * Database types known to the database modules. The key is the constant name; the name is the
 * product name shown to users.
 */
public enum DatabaseType {

    ORACLE("Oracle"),
    SQLSERVER("SQL Server"),
    AZURESQLDB("Azure SQL Database"),
    AZURESQLMI("Azure SQL Managed Instance"),
    SYBASE("Sybase"),
    DB2("DB2"),
    MYSQL("MySQL"),
    MARIADB("MariaDB"),
    POSTGRESQL("PostgreSQL"),
    UNKNOWN("Unknown");

    /**
     * This field is the display name; Enum.name() is the constant name, and find compares against
     * both.
     */
    private final String name;

    DatabaseType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Strict lookup of a configured key: the constant name or the product name, ignoring case.
     *
     * @throws IllegalArgumentException when no type has the key
     */
    public static DatabaseType fromKey(final String key) {
        // Blanks around the key are trimmed here too. "Unknown" returns UNKNOWN; only null and
        // unmatched keys throw.
        final DatabaseType type = find(key);
        if (type == null) {
            throw new IllegalArgumentException("Unknown database type key [" + key + "]");
        }
        return type;
    }

    /**
     * Lenient lookup: the constant name or the product name, ignoring case and surrounding blanks.
     * Null or unmatched values give UNKNOWN.
     */
    public static DatabaseType fromString(final String value) {
        final DatabaseType type = find(value);
        return type != null ? type : UNKNOWN;
    }

    private static DatabaseType find(final String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        for (DatabaseType type : values()) {
            // The constant name or the display name matches, so "sql server" and " azuresqlmi "
            // give SQLSERVER and AZURESQLMI.
            if (type.name().equalsIgnoreCase(trimmed) || type.name.equalsIgnoreCase(trimmed)) {
                return type;
            }
        }
        return null;
    }
}
