/*
 * Customizes each pooled monitoring connection as c3p0 acquires it, and refuses the connection
 * when the monitored server already holds too many of this client's sessions. onAcquire sets
 * auto-commit and, where the subclass allows it, read-only mode. It then has the subclass tag the
 * session with the repository GUID and count the matching sessions. For DB2 and PostgreSQL
 * connections it also counts databases to scale the limit. The limits come from the
 * MonitoredDatabaseConnectionCustomizer defaults or from subclass overrides, and the check-in,
 * check-out and destroy callbacks only log.
 */
package com.zaltadex.idc.database.datasource.customizer;

import com.zaltadex.idc.repo.utils.RepositoryGUIDLocator;
import com.mchange.v2.c3p0.AbstractConnectionCustomizer;
import com.mchange.v2.c3p0.ConnectionCustomizer;

import java.sql.Connection;
import java.sql.SQLException;

import org.postgresql.jdbc.PgConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class C3POMonitoredDatabaseConnectionCustomizer extends AbstractConnectionCustomizer implements MonitoredDatabaseConnectionCustomizer, ConnectionCustomizer {

    protected static final Logger logger = LoggerFactory.getLogger(C3POMonitoredDatabaseConnectionCustomizer.class);


    /**
     * The session check runs only when the no-argument limit is positive, so a value of zero or
     * less disables it. Example with the default of 13: a count of 13 is accepted, while 14 closes
     * the connection and throws, which c3p0 sees as a failed acquisition.
     */
    @Override
    public void onAcquire(Connection connection, String dataSourceName) throws Exception {
        logger.trace("Acquired Monitored Database connection [{}] from data source [{}]", connection, dataSourceName);
        configureConnection(connection);
        int maxAllowedSessions = getMaxAllowedSessions();
        if (maxAllowedSessions > 0) {
            // This check is being done to see if we need to close the connection
            String guid = RepositoryGUIDLocator.guid();
            // The GUID is set before counting so that subclasses that filter by it, such as
            // Oracle's CLIENT_INFO query, include this new session in the count.
            setSessionGUID(connection, guid);
            int sessionCount = getSessionCount(connection, guid);
            // Only DB2 and PostgreSQL driver connections replace the limit with one scaled by the
            // number of databases on the server.
            if (connection instanceof com.ibm.db2.jcc.am.Connection || connection instanceof PgConnection) {
                int databaseCount = getMultiDatabaseCount(connection);
                maxAllowedSessions = getMaxAllowedSessions(databaseCount);
            }
            logger.trace("maxAllowedSessions {} sessionCount {}", maxAllowedSessions, sessionCount);
            if (sessionCount > maxAllowedSessions) {
                // A failure to close is only traced, so the limit exception below is still thrown.
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.trace("failed to close database connection", e);
                }
                String message = "max allowed monitored database sessions exceeded: " + sessionCount + " > " + maxAllowedSessions;
                if (isAgDatabaseInstance()) {
                    message = message + ".  Check to see if this instance is registered via multiple AG listeners.";
                }
                logger.trace(message);
                throw new Exception(message);
            }
        }

    }

    @Override
    public void onCheckIn(Connection connection, String dataSourceName) throws Exception {
        logger.trace("Checked in Monitored Database connection [{}] from data source [{}]", connection, dataSourceName);
    }

    @Override
    public void onCheckOut(Connection connection, String dataSourceName) throws Exception {
        logger.trace("Checked out Monitored Database connection [{}] from data source [{}]", connection, dataSourceName);
    }

    @Override
    public void onDestroy(Connection connection, String dataSourceName) throws Exception {
        logger.debug("Destroyed Monitored Database connection [{}] from data source [{}]", connection, dataSourceName);
    }

    /**
     * Subclasses supply the vendor-specific parts: the session count and GUID tagging used by
     * onAcquire, the database count consulted only for DB2 and PostgreSQL connections, and whether
     * read-only mode may be set.
     */
    public abstract int getSessionCount(Connection connection, String guid) throws Exception;

    public abstract void setSessionGUID(Connection connection, String guid) throws Exception;

    public abstract int getMultiDatabaseCount(Connection connection) throws Exception;

    public abstract boolean supportsReadOnlyConnection();

    private void configureConnection(Connection connection) throws SQLException {
        logger.trace("Customizing Monitored Database connection with [setAutoCommit(false)]");
        connection.setAutoCommit(true);
        logger.trace("Customizing Monitored Database connection with [setReadOnly(true)]");
        if (supportsReadOnlyConnection()) {
            connection.setReadOnly(true);
        }
    }
}
