package com.telletix.dpa.database.oracle.properties;

import java.util.Properties;

/**
 * Name resolution settings read from sqlnet.ora.
 */
public class OracleSqlNetProperties {

    private static final String DIRECTORY_PATH = "NAMES.DIRECTORY_PATH";
    private static final String DEFAULT_DOMAIN = "NAMES.DEFAULT_DOMAIN";

    private final Properties properties;

    /**
     * @param properties the entries of sqlnet.ora, or null when there is no file
     */
    public OracleSqlNetProperties(final Properties properties) {
        // Null becomes an empty set, so the naming method falls back to TNSNAMES and the domain to
        // "".
        this.properties = properties != null ? properties : new Properties();
    }

    /**
     * The raw value of an entry, looked up ignoring case; null when absent.
     */
    public String getProperty(final String key) {
        return OracleNetFileProperties.getProperty(properties, key);
    }

    /**
     * The first known naming method of NAMES.DIRECTORY_PATH, for example LDAP for
     * "(LDAP, TNSNAMES)". Without the entry Oracle tries TNSNAMES first, so TNSNAMES is returned.
     */
    public OracleNameResolutionPath getPrimaryNameResolutionPath() {
        // Unknown methods are skipped, so "(NIS, LDAP)" gives LDAP. A list of only unknown methods
        // also falls back to TNSNAMES.
        for (String method : OracleNetFileProperties.getListValue(getProperty(DIRECTORY_PATH))) {
            final OracleNameResolutionPath path = OracleNameResolutionPath.fromString(method);
            if (path != null) {
                return path;
            }
        }
        return OracleNameResolutionPath.TNSNAMES;
    }

    /**
     * NAMES.DEFAULT_DOMAIN without quotes, or an empty string when not set.
     */
    public String getDefaultDomain() {
        final String domain = OracleNetFileProperties.unquote(getProperty(DEFAULT_DOMAIN));
        // An empty string rather than null, so callers always get a string.
        return domain != null ? domain : "";
    }
}
