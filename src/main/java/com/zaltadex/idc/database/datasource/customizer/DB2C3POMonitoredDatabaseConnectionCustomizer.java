/*
 * Counts DB2 monitoring sessions and databases for the base customizer's session limit. The
 * queries used depend on whether the server version is 10 or higher, and connections that are not
 * DB2 driver connections yield zero for both counts. No GUID is set. Sessions are matched by the
 * client workstation name read from the driver connection, by application name, and, before
 * version 10, by database name.
 */
package com.zaltadex.idc.database.datasource.customizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.jdbc.support.JdbcUtils;

public class DB2C3POMonitoredDatabaseConnectionCustomizer extends C3POMonitoredDatabaseConnectionCustomizer {

    /**
     * Both session queries count only sessions whose application name is IgniteMonitor.
     */
    private static final String GET_SESSION_COUNT = "select count(1) from TABLE(snap_get_appl_info_v95(CAST(NULL as VARCHAR(1)), -2)) where APPL_NAME = 'IgniteMonitor' and CLIENT_NNAME = ? and DB_NAME = ?";
    private static final String GET_SESSION_COUNT_TEN_AND_HIGHER = "select count(1) from TABLE(MON_GET_CONNECTION(cast(NULL as bigint), -2)) where APPLICATION_NAME = 'IgniteMonitor' and CLIENT_HOSTNAME = ? AND client_wrkstnname IS NOT NULL";



    private static final int TEN_AND_HIGHER_VERSION = 10;

    private static String GET_DB_NAMES_QUERY_NEW = "select count(DISTINCT DB_NAME) igniteex FROM TABLE(MON_GET_MEMORY_POOL(NULL,NULL,-2)) WHERE DB_NAME IS NOT null";

    @Override
    public void onAcquire(Connection connection, String dataSourceName) throws Exception {
        super.onAcquire(connection, dataSourceName);
    }

    /**
     * Example with the default base of 13: a database count of 0 or 1 gives 13, and 3 databases
     * give 13 + 2 * 3 = 19.
     */
    @Override
    public int getMaxAllowedSessions(int databaseCount) {
        if (databaseCount == 0){ return Integer.getInteger("com.zaltadex.idc.database.datasource.maxAllowedSessions", 13);}
        //this count does not count this full count of available connections so we need to use databaseCount -1 to accommodate. 
        return Integer.getInteger("com.zaltadex.idc.database.datasource.maxAllowedSessions", 13) + (databaseCount-1) * 3;
    }

    public int getSessionCount(Connection connection, String guid) throws Exception {
        int sessionCount = 0;
        if (connection instanceof com.ibm.db2.jcc.am.Connection) {
            com.ibm.db2.jcc.am.Connection db2Connection = (com.ibm.db2.jcc.am.Connection)connection;
            String databaseName = db2Connection.getDatabaseName();
            String clientWorkstation = db2Connection.getDB2ClientWorkstation();
            logger.trace("DB2C3POMonitoredDatabaseConnectionCustomizer databaseName {} clientWorkstation {} server version {}"
            , databaseName, clientWorkstation, ((com.ibm.db2.jcc.am.Connection) connection).getServerVersion());
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            try {
                String getSessionCountSql;
                // Version 10 and higher query MON_GET_CONNECTION by application name and client
                // hostname. Older servers use snap_get_appl_info_v95 with the workstation and
                // database name bound as parameters.
                if (db2Connection.getServerVersion() >= TEN_AND_HIGHER_VERSION) {
                    getSessionCountSql = GET_SESSION_COUNT_TEN_AND_HIGHER;
                    statement = connection.prepareStatement(getSessionCountSql.replace("DB_NAME", databaseName));
                    statement.setString(1, clientWorkstation);
                } else {
                    getSessionCountSql = GET_SESSION_COUNT;
                    statement = connection.prepareStatement(getSessionCountSql);
                    statement.setString(1, clientWorkstation);
                    statement.setString(2, databaseName);
                }
                resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    sessionCount = resultSet.getInt(1);
                }
            } finally {
                JdbcUtils.closeResultSet(resultSet);
                JdbcUtils.closeStatement(statement);
            }
        }
        return sessionCount;
    }

    @Override
    public void setSessionGUID(Connection connection, String guid) throws Exception {
        // Nothing is set for DB2 connections
    }

    /**
     * Only version 10 and higher are queried, counting distinct non-null DB_NAME values from
     * MON_GET_MEMORY_POOL. Older servers return 0, which getMaxAllowedSessions treats as the plain
     * base limit.
     */
    @Override
    public int getMultiDatabaseCount(Connection connection) throws Exception {
        int databaseCount = 0;
        if (connection instanceof com.ibm.db2.jcc.am.Connection) {
            com.ibm.db2.jcc.am.Connection db2Connection = (com.ibm.db2.jcc.am.Connection)connection;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            try {
                String getMultiDatabaseCountSql;
                if (db2Connection.getServerVersion() >= TEN_AND_HIGHER_VERSION) {
                    getMultiDatabaseCountSql = GET_DB_NAMES_QUERY_NEW;
                    statement = connection.prepareStatement(getMultiDatabaseCountSql);
                    resultSet = statement.executeQuery();
                    if (resultSet.next()) {
                        databaseCount = resultSet.getInt(1);
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(resultSet);
                JdbcUtils.closeStatement(statement);
            }
        }
        logger.trace("databaseCount {}", databaseCount);
        return databaseCount;
    }

    /**
     * Returning true lets the base customizer put DB2 connections into read-only mode.
     */
    @Override
    public boolean supportsReadOnlyConnection() {
        return true;
    }
}
