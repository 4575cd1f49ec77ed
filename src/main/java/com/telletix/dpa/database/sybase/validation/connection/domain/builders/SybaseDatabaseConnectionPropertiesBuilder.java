package com.telletix.dpa.database.sybase.validation.connection.domain.builders;

/**
 * Sybase connection settings.
 */
public final class SybaseDatabaseConnectionPropertiesBuilder {

    /**
     * System property that selects the jConnect driver in place of jTDS.
     */
    private static final String USE_JCONNECT_DRIVER_PROPERTY = "com.zaltadex.ignite.jdbc.sybase.useJConnectDriver";

    /**
     * Holds only the static driver switch and is never instantiated.
     */
    private SybaseDatabaseConnectionPropertiesBuilder() {
    }

    /**
     * True when Sybase connections use the jConnect driver, the only one with SSL support. Read
     * on every call; anything other than "true" (ignoring case) selects jTDS.
     */
    public static boolean useSybaseJconnectDriver() {
        // When the property is unset, the default "false" selects jTDS.
        return Boolean.parseBoolean(System.getProperty(USE_JCONNECT_DRIVER_PROPERTY, "false"));
    }
}
