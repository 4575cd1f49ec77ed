/*
 * Counts PostgreSQL monitoring sessions and databases for the base customizer, which scales the
 * session limit by the database count for PostgreSQL driver connections. After the base setup and
 * check, onAcquire switches to read-uncommitted isolation unless
 * com.zaltadex.monitor.conn.read.uncommitted is false. No GUID is set, and read-only mode is not
 * used.
 */
package com.zaltadex.idc.database.datasource.customizer;

import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.jdbc.support.JdbcUtils;

public class PostgreSqlC3POMonitoredDatabaseConnectionCustomizer extends C3POMonitoredDatabaseConnectionCustomizer {

    /**
     * Matches every pg_stat_activity row that shares this backend's client address, user name and
     * application name, which includes the current session itself.
     */
    private static final String GET_SESSION_COUNT_SQL = "select count(*) from pg_catalog.pg_stat_activity where (client_addr, usename, application_name) in (select client_addr, usename, application_name from pg_catalog.pg_stat_activity where pid = pg_catalog.pg_backend_pid());";

    /**
     * Counts databases whose name is non-null and does not begin with template.
     */
    private static String GET_DB_COUNT_QUERY_NEW = "SELECT count(datname) FROM pg_database  where datname is not null and datname not like 'template%'";

    @Override
    public void onAcquire(Connection connection, String dataSourceName) throws Exception {
        super.onAcquire(connection, dataSourceName);
        if (SystemPropertiesUtils.getBooleanProperty("com.zaltadex.monitor.conn.read.uncommitted",true)) {
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        }

    }


    /**
     * The guid argument is ignored, and an empty result gives 0.
     */
    public int getSessionCount(Connection connection, String guid) throws Exception {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.prepareStatement(GET_SESSION_COUNT_SQL);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
        } finally {
            JdbcUtils.closeResultSet(resultSet);
            JdbcUtils.closeStatement(statement);
        }
        return 0;
    }


    /**
     * Adds three sessions for each database beyond the first. Example with the default base of 13:
     * 1 database gives 13, and 4 give 13 + 3 * 3 = 22.
     */
    @Override
    public int getMaxAllowedSessions(int databaseCount) {
        int databaseSessionCount = Integer.getInteger("com.zaltadex.idc.database.datasource.maxAllowedSessions", 13);
       return databaseCount == 1 ? databaseSessionCount : databaseSessionCount + 3 * (databaseCount-1);
    }

    @Override
    public void setSessionGUID(Connection connection, String guid) throws Exception {
        // not supported for Postgres
    }

    @Override
    public int getMultiDatabaseCount(Connection connection) throws Exception {
        int databaseCount = 0;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.prepareStatement(GET_DB_COUNT_QUERY_NEW);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                databaseCount =  resultSet.getInt(1);
            }
        } finally {
            JdbcUtils.closeResultSet(resultSet);
            JdbcUtils.closeStatement(statement);
        }
        logger.trace("databaseCount for Postgres instance {}", databaseCount);
        return databaseCount;
    }

    @Override
    public boolean supportsReadOnlyConnection() {
        //not currently supported for Postgres
        return false;
    }
}
