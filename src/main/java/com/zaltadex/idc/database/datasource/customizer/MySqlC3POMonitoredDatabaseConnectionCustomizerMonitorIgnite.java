package com.zaltadex.idc.database.datasource.customizer;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Chosen when monitoring Ignite's own repository database, so its instrumentation is left
 * unchanged.
 */
public class MySqlC3POMonitoredDatabaseConnectionCustomizerMonitorIgnite extends MySqlC3POMonitoredDatabaseConnectionCustomizer{


    /**
     * In the case that we are monitoring Ignite itself, instrumentation is left unchanged.
     * @param connection
     * @throws SQLException
     */
    @Override
    protected void disableInstrumentation(Connection connection) throws SQLException {

    }

}
