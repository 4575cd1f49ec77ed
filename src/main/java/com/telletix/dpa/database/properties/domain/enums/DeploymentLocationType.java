package com.telletix.dpa.database.properties.domain.enums;

/**
 * Where a database runs. The string form is the value of the database deployment parameter.
 */
public enum DeploymentLocationType {

    ON_PREMISE("On-premise"),
    AMAZON("Amazon"),
    AZURE("Azure"),
    GOOGLE("Google");

    private final String value;

    DeploymentLocationType(final String value) {
        this.value = value;
    }

    /**
     * Matches the parameter value or the constant name, ignoring case and blanks; null or
     * unmatched values give ON_PREMISE.
     */
    public static DeploymentLocationType fromString(final String value) {
        if (value != null) {
            // The value is trimmed before matching, so " Azure " gives AZURE; a blank value
            // matches nothing and gives ON_PREMISE.
            final String trimmed = value.trim();
            for (DeploymentLocationType type : values()) {
                if (type.value.equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
        }
        return ON_PREMISE;
    }

    /**
     * The display name, the same text as the parameter value.
     */
    public String getName() {
        // toString returns the same text, and fromString turns it back into the same constant.
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
