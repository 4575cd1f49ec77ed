/*
 * Lists the connection settings a MySQL repository request must supply, each with a display name,
 * a message and a mandatory flag exposed through RepositoryRequirement. Every constant here passes
 * true for mandatory.
 */
package com.telletix.dpa.repository.validation.mysql.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

public enum MySqlConnectionPropertiesRequirement implements RepositoryRequirement {

    CREDENTIALS("CREDENTIALS", "Credentials of repository user have to be provided.", true),
    HOST("HOST", "Host of repository database has to be provided.", true),
    PORT("PORT", "Port of repository database has to be provided.", true),
    DATABASE("DATABASE", "Database name of repository has to be provided.", true),
    CYBERARK_QUERY("CYBERARK_QUERY", "CyberArk query has to be provided.", true);

    private final boolean mandatory;
    private final String name;
    private final String description;

    MySqlConnectionPropertiesRequirement(final String name, final String description, final boolean mandatory) {
        this.mandatory = mandatory;
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the display name given to the constructor, which is separate from the enum's
     * built-in name(). For each constant here the two strings happen to match.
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
