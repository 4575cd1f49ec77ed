/*
 * Tags each Oracle monitoring session by setting its client info to the repository GUID through
 * DBMS_APPLICATION_INFO.SET_CLIENT_INFO. It then counts V$SESSION rows with that client info and
 * program IgniteMonitor for the base customizer's session limit. Because onAcquire runs
 * setSessionGUID before getSessionCount, the count includes the new session. No database count is
 * supported, and read-only mode is enabled.
 */
package com.zaltadex.idc.database.datasource.customizer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.jdbc.support.JdbcUtils;

public class OracleC3POMonitoredDatabaseConnectionCustomizer extends C3POMonitoredDatabaseConnectionCustomizer {

    private static final String GET_SESSION_COUNT_SQL = "select COUNT(1) from V$SESSION where CLIENT_INFO=? and PROGRAM='IgniteMonitor'";
    private static final String SET_SESSION_GUID_SQL = "call DBMS_APPLICATION_INFO.SET_CLIENT_INFO(?)";

    @Override
    public void onAcquire(Connection connection, String dataSourceName) throws Exception {
        super.onAcquire(connection, dataSourceName);
    }

    @Override
    public int getSessionCount(Connection connection, String guid) throws Exception {
        int sessionCount = 0;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.prepareStatement(GET_SESSION_COUNT_SQL);
            statement.setString(1, guid);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                sessionCount = resultSet.getInt(1);
            }
        } finally {
            JdbcUtils.closeResultSet(resultSet);
            JdbcUtils.closeStatement(statement);
        }
        return sessionCount;
    }

    @Override
    public void setSessionGUID(Connection connection, String guid) throws Exception {
        CallableStatement statement = null;
        try {
            // A callable statement is used because the client info is set by calling a stored
            // procedure with the GUID bound as its only parameter.
            statement = connection.prepareCall(SET_SESSION_GUID_SQL);
            statement.setString(1, guid);
            statement.execute();
        } finally {
            JdbcUtils.closeStatement(statement);
        }
    }

    @Override
    public int getMultiDatabaseCount(Connection connection) throws Exception {
        // not supported!
        return 0;
    }

    @Override
    public boolean supportsReadOnlyConnection() {
        return true;
    }
}
