package com.telletix.dpa.database.oracle.properties;

import java.util.List;
import java.util.Properties;

/**
 * Directory naming settings read from ldap.ora.
 */
public class OracleLdapProperties {

    private static final String DIRECTORY_SERVERS = "DIRECTORY_SERVERS";
    private static final String DEFAULT_ADMIN_CONTEXT = "DEFAULT_ADMIN_CONTEXT";

    private final Properties properties;

    /**
     * @param properties the entries of ldap.ora, or null when the file could not be read
     */
    public OracleLdapProperties(final Properties properties) {
        // Null becomes an empty set, so every lookup returns null instead of failing.
        this.properties = properties != null ? properties : new Properties();
    }

    /**
     * The raw value of an entry, looked up ignoring case; null when absent.
     */
    public String getProperty(final String key) {
        return OracleNetFileProperties.getProperty(properties, key);
    }

    /**
     * The "host:port" of each directory server, in file order, for
     * "DIRECTORY_SERVERS = (ldap1:389:636, ldap2:389)" ["ldap1:389", "ldap2:389"]. A server
     * without a port gets the LDAP default 389; empty when the entry is missing.
     */
    public String[] getDirectoryServers() {
        final List<String> servers = OracleNetFileProperties.getListValue(getProperty(DIRECTORY_SERVERS));
        // After mapping, entries whose host is empty, such as ":389", are dropped.
        return servers.stream()
                .map(server -> {
                    // "ldap1:389:636" splits into three fields, and only the first port is kept.
                    final String[] parts = server.split(":");
                    // A blank port, as in "ldap2:", also falls back to 389.
                    final String port = parts.length > 1 && !parts[1].isBlank() ? parts[1].trim() : "389";
                    return parts[0].trim() + ":" + port;
                })
                .filter(server -> !server.startsWith(":"))
                .toArray(String[]::new);
    }

    /**
     * DEFAULT_ADMIN_CONTEXT without quotes, for example "dc=example,dc=com"; null when not set.
     */
    public String getDefaultAdminContext() {
        // A missing entry stays null through unquote.
        return OracleNetFileProperties.unquote(getProperty(DEFAULT_ADMIN_CONTEXT));
    }
}
