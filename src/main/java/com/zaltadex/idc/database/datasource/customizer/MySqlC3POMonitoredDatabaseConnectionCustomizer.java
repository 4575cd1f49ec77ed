/*
 * Prepares MySQL and MariaDB monitoring connections after the base customizer's setup and session
 * check. onAcquire then optionally switches to read-uncommitted isolation and turns off
 * performance-schema instrumentation for the connection's own thread. Finally it applies one SET
 * SESSION statement built from the monitor SQL mode, a wait timeout derived from mySqlMaxIdleTime,
 * and extra session variables. Sessions are counted by user and client host, since GUID tagging
 * and database counts are not supported, and read-only mode is not used.
 */
package com.zaltadex.idc.database.datasource.customizer;

import com.zaltadex.idc.util.ConnectionCustomizerHelper;
import com.zaltadex.idc.util.MySqlSqlMode;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.utils.ExpiringObject;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.support.JdbcUtils;

public class MySqlC3POMonitoredDatabaseConnectionCustomizer extends C3POMonitoredDatabaseConnectionCustomizer{

    /**
     * Marker that throttles the instrumentation warning; it stays null until the first failure.
     */
    private ExpiringObject<Boolean> logWarn = null;

    /**
     * The base call comes first, so a connection rejected by the session limit is closed and its
     * exception thrown before any MySQL statement runs. Read-uncommitted isolation applies unless
     * com.zaltadex.monitor.conn.read.uncommitted is set to false.
     */
    @Override
    public void onAcquire(Connection connection, String datasourceName) throws Exception
    {
        super.onAcquire(connection, datasourceName);
      if (SystemPropertiesUtils.getBooleanProperty("com.zaltadex.monitor.conn.read.uncommitted",true)) {
          connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      }
        disableInstrumentation(connection);

        setSessionVariables(connection);
    }

    protected void disableInstrumentation(Connection connection) throws SQLException {
        //Disable INSTRUMENTATION for the current connection if perf schema is enabled
        Statement stmt = null;
        PreparedStatement ps = null;

        try {
            boolean perfSchemaEnabled = false;
            stmt = connection.createStatement();
            if (stmt.execute("select @@performance_schema")) {
                ResultSet rs = stmt.getResultSet();
                if (rs != null) {
                    if (rs.next()) {
                        perfSchemaEnabled = rs.getInt(1) > 0;
                    }
                }
            }

            if (perfSchemaEnabled) {
                ps = connection.prepareStatement("UPDATE performance_schema.threads set INSTRUMENTED = 'NO' WHERE PROCESSLIST_ID = connection_id()");
                ps.executeUpdate();

            }
        }
        catch (SQLException e) {
            // SQL errors are swallowed, so acquisition continues. The warning is logged only when
            // no marker exists or the previous one has expired, and then a new marker with a
            // lifetime of 3600 is stored.
            if (logWarn == null || logWarn.isExpired()) {
                logger.warn("Unable to disable INSTRUMENTATION for connections on server '{}' - {}", connection.getMetaData().getURL(), e.getMessage());
                logWarn = new ExpiringObject<>(Boolean.TRUE, 3600);
            }
        }
        finally {
            JdbcUtils.closeStatement(stmt);
            JdbcUtils.closeStatement(ps);
        }
    }

    protected void setSessionVariables(Connection connection) throws SQLException {
        PreparedStatement ps = null;

        try {
            String sql = buildSessionVariablesSQL(connection);
            // Nothing is executed when the builder added nothing beyond the prefix.
            if ("SET SESSION ".equals(sql)) {
                return;
            }
            ps = connection.prepareStatement(sql);
            ps.executeUpdate();

            // Reading back the global and session SQL modes serves only the trace output, and any
            // error there is traced and ignored.
            if (logger.isTraceEnabled()) {
                logger.trace("Session settings SQL: {}", sql);
                try {
                    ResultSet rs = ps.executeQuery("SELECT @@global.sql_mode as 'GLOBAL', @@session.sql_mode as 'SESSION'");
                    if (rs.next()) {
                        logger.trace("Global  SQL_MODE: {}", rs.getString("GLOBAL"));
                        logger.trace("Session SQL_MODE: {}", rs.getString("SESSION"));
                    }
                }
                catch (Exception e) {
                    logger.trace("Error getting SQL_MODE. {}", e.getMessage());
                }
            }


        }
        finally {
            JdbcUtils.closeStatement(ps);
        }
    }

    /**
     * Joins up to three parts with commas, using firstDone to avoid a leading comma. Example: a
     * monitor SQL mode string sql_mode='X' with mySqlMaxIdleTime 600 gives SET SESSION
     * sql_mode='X', wait_timeout=900. When every part is empty, the bare prefix is returned.
     */
    public static String buildSessionVariablesSQL(Connection connection) {
        // Build the list of SESSION related parameters
        StringBuilder sessionVarBuilder = new StringBuilder(128);
        sessionVarBuilder.append("SET SESSION ");
        boolean firstDone = false;

    SQLMODE_BLOCK:
        {
            String sqlModeSetString = MySqlSqlMode.getInstance().getMonitorSqlModeString(connection);
            if (StringUtils.isNotEmpty(sqlModeSetString)){
                sessionVarBuilder.append(sqlModeSetString);
                firstDone = true;
            }
        }

        int waitTimeout = getWaitTimeout();
        // A negative timeout means none is configured, so wait_timeout is left to the server.
        if (waitTimeout >= 0) {
          if (firstDone)
            sessionVarBuilder.append(", ");
          sessionVarBuilder.append("wait_timeout=" + waitTimeout);
          firstDone = true;
        }

        String sessionVars = MySqlSqlMode.getInstance().getMonitorSessionVariables(connection);
        if (StringUtils.isNotEmpty(sessionVars)){
          if (firstDone)
            sessionVarBuilder.append(", ");
          sessionVarBuilder.append(sessionVars);
        }

        String sessionVariablesSQL = sessionVarBuilder.toString();
        return sessionVariablesSQL;
    }

    /**
     * Counts PROCESSLIST rows whose user@host value starts with the current user() followed by a
     * colon; the guid argument is not used.
     */
    public int getSessionCount(Connection connection, String guid) throws Exception {
        int sessionCount = 0;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            if (sessionCount == 0)
            {
                StringBuilder sql = new StringBuilder();
                sql.append("select count(1) from information_schema.PROCESSLIST where concat(user,'@',host) like concat(user(),':%');");
            statement = connection.prepareStatement(sql.toString());
                resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    sessionCount = resultSet.getInt(1);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(resultSet);
            JdbcUtils.closeStatement(statement);
        }
        return sessionCount;
    }

    @Override
    public void setSessionGUID(Connection connection, String guid) throws Exception {
        // not supported for MySql
    }

    @Override
    public int getMultiDatabaseCount(Connection connection) throws Exception {
        // not supported for MySql
        return 0;
    }

    @Override
    public boolean supportsReadOnlyConnection() {
        //not supported for MySql
        return false;
    }

    /**
     * Returns 1.5 times the positive mySqlMaxIdleTime property, rounded, so 7 becomes 11. A
     * missing or non-positive value, or a lookup failure (logged as a warning), gives -1.
     */
    public static int getWaitTimeout()
    {
        int timeout = -1;

        try {

            Integer intValue = ConnectionCustomizerHelper.getIntegerProperty("mySqlMaxIdleTime");
            if(intValue != null && intValue > 0){
                timeout = (int)Math.round(intValue * 1.5);
            }
        }
        catch (Exception e)
        {
            logger.warn(e.toString());
        }
        return timeout;
    }
}
