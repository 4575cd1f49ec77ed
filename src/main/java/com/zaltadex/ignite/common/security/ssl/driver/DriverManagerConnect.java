package com.zaltadex.ignite.common.security.ssl.driver;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens a JDBC connection; lets the connect call be wrapped (for example with trusted certificates).
 */
@FunctionalInterface
public interface DriverManagerConnect {

    /**
     * This declares SQLException like DriverManager.getConnection, so a lambda wrapping that call
     * fits.
     */
    Connection getConnection() throws SQLException;
}
