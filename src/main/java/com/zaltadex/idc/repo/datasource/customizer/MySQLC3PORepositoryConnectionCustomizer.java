/*
 * Runs one batch of SET statements on each newly acquired MySQL connection: InnoDB as the default
 * engine, then sql_mode, wait_timeout, innodb_lock_wait_timeout and extra session variables, then
 * the transaction isolation level. The values come from MySqlSqlMode and from the static
 * mySQLPoolProperties, which the pool factory sets before it creates a MySQL pool. They are read
 * at each acquire. When a value is missing or unreadable, wait_timeout is left out, the lock wait
 * timeout becomes 90 and the isolation level becomes READ COMMITTED.
 */
package com.zaltadex.idc.repo.datasource.customizer;

import com.zaltadex.idc.util.MySqlSqlMode;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.springframework.jdbc.support.JdbcUtils;

public class MySQLC3PORepositoryConnectionCustomizer extends C3PORepositoryConnectionCustomizer {

    /**
     * Static and shared by all instances, because the pool receives only the class name; when it
     * is null, the defaults apply.
     */
    private static Properties mySQLPoolProperties;

    /**
     * Whenever a Connection is first acquired from the underlying pooled datasource by this customizer,
     * this method is invoked. Sets the MySQL session variables on the connection.
     *
     * @param connection the connection
     * @param dataSourceName the parent data source
     */
    @Override
    public void onAcquire(final Connection connection, final String dataSourceName) throws Exception {
        super.onAcquire(connection, dataSourceName);
        setSessionVariables(connection);
    }

    public static void setMySQLPoolProperties(final Properties mySQLPoolProperties) {
        MySQLC3PORepositoryConnectionCustomizer.mySQLPoolProperties = mySQLPoolProperties;
    }

    protected void setSessionVariables(final Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            final String sessionVariablesSql = buildSessionVariablesSQL(connection);
            // The whole multi-statement string is sent in one call, so the connection must accept
            // several statements per execution.
            ps = connection.prepareStatement(sessionVariablesSql);
            ps.executeUpdate();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Session settings SQL: {}", sessionVariablesSql);
                try {
                    // Runs only at trace level and reuses the same statement. Any failure here is
                    // logged and swallowed, so it cannot fail the acquire.
                    final ResultSet rs = ps.executeQuery("SELECT @@global.sql_mode as 'GLOBAL', @@session.sql_mode as 'SESSION'");
                    if (rs.next()) {
                        LOGGER.trace("Global  SQL_MODE: {}", rs.getString("GLOBAL"));
                        LOGGER.trace("Session SQL_MODE: {}", rs.getString("SESSION"));
                    }
                } catch (final Exception e) {
                    LOGGER.trace("Error getting SQL_MODE. {}", e.getMessage());
                }
            }
        } finally {
            JdbcUtils.closeStatement(ps);
        }
    }

    public static String buildSessionVariablesSQL(final Connection connection) {

        // Example: with sql_mode string S, maxIdleTime=600, no txnTimeout, no extra variables and
        // no isolation level from MySqlSqlMode, the result is "SET default_storage_engine=INNODB;
        // SET SESSION S, wait_timeout=900, innodb_lock_wait_timeout=90; SET SESSION TRANSACTION
        // ISOLATION LEVEL READ COMMITTED".
        final StringBuilder sessionVariablesBuilder = new StringBuilder("SET default_storage_engine=INNODB; ");
        sessionVariablesBuilder.append("SET SESSION ");
        // Records whether any assignment already follows SET SESSION, so each later one is
        // prefixed with a comma.
        boolean isNotFirst = false;

        final String sqlModeValue = MySqlSqlMode.getInstance().getRepositorySqlModeString(connection);
        if (StringUtils.isNotEmpty(sqlModeValue)) {
            sessionVariablesBuilder.append(sqlModeValue);
            isNotFirst = true;
        }

        final int waitTimeout = getWaitTimeout();
        if (waitTimeout >= 0) {
            sessionVariablesBuilder.append(isNotFirst ? ", " : "").append("wait_timeout=" + waitTimeout);
            isNotFirst = true;
        }

        final int innodbLockWaitTimeout = getTransactionTimeout();
        // A negative txnTimeout read from the properties is also skipped.
        if (innodbLockWaitTimeout >= 0) {
            sessionVariablesBuilder.append(isNotFirst ? ", " : "").append("innodb_lock_wait_timeout=" + innodbLockWaitTimeout);
            isNotFirst = true;
        }

        final String additionalSessionVariables = MySqlSqlMode.getInstance().getRepositorySessionVariables(connection);
        if (StringUtils.isNotEmpty(additionalSessionVariables)) {
            sessionVariablesBuilder.append(isNotFirst ? ", " : "").append(additionalSessionVariables);
            isNotFirst = true;
        }

        // If nothing was added, the open SET SESSION is completed as SET SESSION TRANSACTION
        // ISOLATION LEVEL; otherwise that statement is ended and a new one begins.
        sessionVariablesBuilder.append(isNotFirst ? "; SET SESSION TRANSACTION ISOLATION LEVEL " : "TRANSACTION ISOLATION LEVEL ")
                .append(getIsolationLevel());

        return sessionVariablesBuilder.toString();
    }

    private static int getWaitTimeout() {
        // Default to -1 if property value cannot be found
        int value = -1;

        try {
            if (mySQLPoolProperties != null) {
                final String propertyName = "maxIdleTime";

                final String strValue = getPropertyValue(propertyName);

                try {
                    final Integer intValue = Integer.valueOf(strValue);
                    // Only positive values count; for example, maxIdleTime=600 gives round(600 *
                    // 1.5) = 900 seconds. A missing maxIdleTime also throws NumberFormatException
                    // above, so it is logged as a conversion warning and -1 is kept.
                    if (intValue != null && intValue > 0) {
                        // Set wait_timeout to 50% greater than maxIdleTime
                        value = (int) Math.round(intValue * 1.5);
                    }
                } catch (final NumberFormatException nfe) {
                    throw new Exception("Unable to convert " + propertyName + "=" + strValue + " to an Integer.");
                }
            }
        } catch (final Exception e) {
            // Conversion errors end here as a warning, so the method returns the default and does
            // not throw.
            LOGGER.warn(e.toString());
        }

        return value;
    }

    private static int getTransactionTimeout() {

        // Default txnTimeout if property value cannot be found
        int value = 90;

        try {
            if (mySQLPoolProperties != null) {
                final String propertyName = "txnTimeout";
                final String strValue = getPropertyValue(propertyName);
                // A missing txnTimeout keeps 90 with no warning; any parsable int, including 0 or
                // a negative value, is used as it is.
                if (strValue != null) {
                    try {
                        value = Integer.parseInt(strValue);
                    } catch (final NumberFormatException nfe) {
                        throw new Exception("Unable to convert " + propertyName + "=" + strValue + " to an Integer.");
                    }
                }
            }
        } catch (final Exception e) {
            LOGGER.warn(e.toString());
        }

        return value;
    }

    private static String getPropertyValue(final String propertyName) {
        String propertyValue = null;
        if (mySQLPoolProperties != null) {
            // Properties.get does not consult the defaults chain. A non-String value throws
            // ClassCastException, which the callers' outer catch turns into a warning and the
            // default.
            propertyValue = (String) mySQLPoolProperties.get(propertyName);
        }

        LOGGER.trace("propertyName={}, propertyValue={}", propertyName, propertyValue);
        return propertyValue;
    }

    private static String getIsolationLevel() {
        final String sqlIsolLevel = MySqlSqlMode.getInstance().getRepositoryIsolationLevel();
        // A null or empty value from MySqlSqlMode falls back to READ COMMITTED; the string is
        // appended unchanged into the SQL.
        return StringUtils.isNotEmpty(sqlIsolLevel) ? sqlIsolLevel : "READ COMMITTED";
    }
}
