/*
 * Lists the checks made against the MySQL server and the target database once a connection
 * succeeds: version, emptiness and not being a system database. All three constants are mandatory.
 * Their display names use spaces where the constant names use underscores.
 */
package com.telletix.dpa.repository.validation.mysql.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

public enum MySqlDatabaseRequirements implements RepositoryRequirement {

    UNSUPPORTED_VERSION(
            "UNSUPPORTED VERSION",
            "The database version is not supported for MySql repository.",
            true),
    DATABASE_NOT_EMPTY(
            "DATABASE NOT EMPTY",
            "Only empty databases may be used for the DPA repository.",
            true),
    NOT_SYSTEM_DATABASE(
            "NOT SYSTEM DATABASE",
            "Database is a system database and is not valid for a Repository.",
            true);

    private final boolean mandatory;
    private final String name;
    private final String description;

    MySqlDatabaseRequirements(final String name, final String description, final boolean mandatory) {
        this.mandatory = mandatory;
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the spaced display name, such as "DATABASE NOT EMPTY" for DATABASE_NOT_EMPTY, not
     * the enum's name().
     */
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }
}
