/*
 * A DataSource that forwards to a replaceable c3p0 pool. The pool and its connection properties
 * are set or cleared together through one synchronized setter. closeDataSource closes the pool and
 * clears it under a lock shared by every instance. getConnection turns pool failures into a
 * DatabaseConnectionException when the cause can be classified. Every method except
 * getParentLogger throws IllegalStateException while no pool is set.
 */
package com.zaltadex.idc.database.datasource;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.exceptions.ConnectionExceptionTranslator;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link DataSource} that gets loaded with the actual data source to connect to the monitored database.
 */
public class MonitoredDatabaseDataSource implements DataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredDatabaseDataSource.class);

    /**
     * Static, so closing is serialized across all instances, not just within one.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    private ComboPooledDataSource targetDataSource;
    private ConnectionProperties connectionProperties;

    /**
     * Retrieve the target data source. Throws an exception if the target has not been set.
     *
     * @return the target data source
     */
    public final ComboPooledDataSource getTargetDataSource() {
        if (targetDataSource == null) {
            throw new IllegalStateException("Underlying datasource has not been set.");
        }
        return targetDataSource;
    }

    /**
     * Set the target data source.
     *
     * @param targetDataSource the target data source.
     */
    public final void setTargetDataSource(ComboPooledDataSource targetDataSource, ConnectionProperties connectionProperties) {
        setTargetDataSourceSync(targetDataSource, connectionProperties);
    }

    /**
     * Clear the target data source.
     */
    public final void clearTargetDataSource() {
        setTargetDataSourceSync(null, null);
    }

    /**
     * Assigns both fields in one step under the instance monitor; passing two nulls is how the
     * target is cleared.
     */
    private synchronized void setTargetDataSourceSync(ComboPooledDataSource targetDataSource, ConnectionProperties connectionProperties) {
        this.targetDataSource = targetDataSource;
        this.connectionProperties = connectionProperties;
    }

    /**
     * Closes the underlying data source and clears it.
     */
    public void closeDataSource() {

        lock.lock();
        try {
            // A local copy so the null check and the close act on the same pool.
            ComboPooledDataSource ds = targetDataSource;
            if (ds != null) {
                ds.close();
                // Cleared only after close returns; if close throws a RuntimeException, the error
                // is logged and the pool stays set.
                clearTargetDataSource();
            }
        }
        catch (RuntimeException e) {
            LOGGER.error("Error closing monitored database datasource", e);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Reads the type from the connection properties stored with the pool.
     */
    public DatabaseType getDatabaseType() {
        return this.connectionProperties.getDatabaseType();
    }

    @Override
    public Connection getConnection() throws SQLException {
        ComboPooledDataSource ds = getTargetDataSource();
        try {
            return ds.getConnection();
        }
        catch (SQLException e) {
            Throwable sqlEx = e;
            // If the pool recorded a last acquisition failure for the default user, that failure
            // is translated in place of the caught exception.
            Throwable ex = ds.getLastAcquisitionFailureDefaultUser();
            if (ex != null) {
                sqlEx = ex;
            }
            DatabaseConnectionException translated = null;
            try {
                // A failing translator is ignored so the original error can still be thrown below.
                translated = ConnectionExceptionTranslator.translate(connectionProperties, sqlEx);
            } catch (Exception err) {
                //ignore
            }
            // The translated exception is thrown only when it names a failure reason other than
            // UNKNOWN.
            if (translated != null && translated.getConnectionFailureReason() != ConnectionFailureReason.UNKNOWN) {
                throw translated;
            }

            // Example: a recorded failure that is a SQLException is thrown itself; any other
            // recorded Throwable falls back to the caught exception e.
            throw sqlEx instanceof SQLException ? (SQLException)sqlEx:e;
        }
    }

    @Override
    public Connection getConnection( String username, String password ) throws SQLException {
        ComboPooledDataSource ds = getTargetDataSource();
        try {
            return ds.getConnection(username, password);
        }
        catch (SQLException e) {
            Throwable sqlEx = e;
            // The explicit-credentials variant does no translation; it only swaps in the recorded
            // failure when that is a SQLException.
            Throwable ex = ds.getLastAcquisitionFailure(username, password);
            if (ex instanceof SQLException) {
                sqlEx = ex;
            }
            throw (SQLException)sqlEx;
        }
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return getTargetDataSource().getLogWriter();
    }

    @Override
    public void setLogWriter( PrintWriter out ) throws SQLException {
        getTargetDataSource().setLogWriter(out);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return getTargetDataSource().getLoginTimeout();
    }

    @Override
    public void setLoginTimeout( int seconds ) throws SQLException {
        getTargetDataSource().setLoginTimeout(seconds);
    }

    @Override
    public <T> T unwrap(Class<T> aClass) throws SQLException {
        return getTargetDataSource().unwrap(aClass);
    }

    @Override
    public boolean isWrapperFor(Class<?> aClass) throws SQLException {
        return getTargetDataSource().isWrapperFor(aClass);
    }

    /**
     * Does not touch the pool, so it works even before a target is set.
     */
    @Override
    public java.util.logging.Logger getParentLogger() {
        return java.util.logging.Logger.getLogger("global");
    }

}
