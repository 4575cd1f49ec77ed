package com.telletix.dpa.database.oracle.properties;

/**
 * Naming methods of the NAMES.DIRECTORY_PATH entry of sqlnet.ora.
 */
public enum OracleNameResolutionPath {

    TNSNAMES,
    LDAP,
    EZCONNECT,
    HOSTNAME;

    /**
     * Matches the naming method ignoring case and blanks; null for unknown methods.
     */
    public static OracleNameResolutionPath fromString(final String value) {
        // Null and unknown names both give null. The value is trimmed, so " ldap " gives LDAP.
        if (value != null) {
            for (OracleNameResolutionPath path : values()) {
                if (path.name().equalsIgnoreCase(value.trim())) {
                    return path;
                }
            }
        }
        return null;
    }
}
