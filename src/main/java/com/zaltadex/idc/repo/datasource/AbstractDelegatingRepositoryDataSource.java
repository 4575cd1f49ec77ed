/*
 * Holds a replaceable c3p0 pool and its database type, and forwards the DataSource calls to
 * whichever pool is current. setTargetDataSource and clearTargetDataSource change both fields
 * under the instance lock. Every forwarding method goes through getTargetDataSource, so a call
 * made while no pool is set fails with IllegalStateException. A connection failure is rethrown as
 * the pool's recorded acquisition failure when that is a SQLException.
 */
package com.zaltadex.idc.repo.datasource;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public abstract class AbstractDelegatingRepositoryDataSource implements RepositoryDataSource {
    /**
     * Protected so subclasses can close the pool directly; null means no pool is set, which
     * isDataSourceSet and getDatabaseType both test.
     */
    protected ComboPooledDataSource targetDataSource;
    private DatabaseType databaseType;

    @Override
    public abstract void closeDataSource() throws Exception;

    @Override
    public abstract String getTargetJdbcUrl();

    @Override
    public boolean isDataSourceSet() {
        return (this.targetDataSource != null);
    }

    @Override
    public ComboPooledDataSource getTargetDataSource() {
        // Reads the unsynchronized field once, so the null check and the return see the same pool
        // even if another thread clears it in between.
        final ComboPooledDataSource target = this.targetDataSource;
        if (target != null) {
            return target;
        }

        throw new IllegalStateException("The target Repository datasource has not been set");
    }

    @Override
    public void setTargetDataSource(final ComboPooledDataSource targetDataSource, final DatabaseType databaseType) {
        // Locks on the instance, the same lock clearTargetDataSource uses, so the two exclude each
        // other.
        synchronized (this) {
            this.targetDataSource = targetDataSource;
            this.databaseType = databaseType;
        }
    }

    protected synchronized void clearTargetDataSource() {
        this.targetDataSource = null;
        this.databaseType = null;
    }

    @Override
    public DatabaseType getDatabaseType() {
        // The check is on the pool, not on the type, so a type stored with a null pool still
        // throws.
        if (this.targetDataSource != null) {
            return this.databaseType;
        }

        throw new IllegalStateException("There is no target Repository datasource set");
    }

    @Override
    public Connection getConnection() throws SQLException {
        SQLException sqlEx = null;
        final DataSource target = getTargetDataSource();
        try {
            return target.getConnection();
        } catch (final SQLException e) {
            // Kept as the fallback: if the pool has no SQLException recorded for the default user,
            // the original exception is thrown.
            sqlEx = e;
            // get the underlying sql exception
            if ((target instanceof ComboPooledDataSource)) {
                final Throwable c = ((ComboPooledDataSource) target).getLastAcquisitionFailureDefaultUser();
                if ((c instanceof SQLException)) {
                    sqlEx = (SQLException) c;
                }
            }
            throw sqlEx;
        }

    }

    @Override
    public Connection getConnection(final String username, final String password) throws SQLException {
        SQLException sqlEx = null;
        final DataSource target = getTargetDataSource();
        try {
            return target.getConnection(username, password);
        } catch (final SQLException e) {
            sqlEx = e;
            // get the underlying sql exception
            if ((target instanceof ComboPooledDataSource)) {
                // Same replacement as the no-argument overload, but the failure is looked up for
                // this username and password pair.
                final Throwable c = ((ComboPooledDataSource) target).getLastAcquisitionFailure(username, password);
                if ((c instanceof SQLException)) {
                    sqlEx = (SQLException) c;
                }
            }
            throw sqlEx;
        }

    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return getTargetDataSource().getLogWriter();
    }

    @Override
    public void setLogWriter(final PrintWriter out) throws SQLException {
        getTargetDataSource().setLogWriter(out);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return getTargetDataSource().getLoginTimeout();
    }

    @Override
    public void setLoginTimeout(final int seconds) throws SQLException {
        getTargetDataSource().setLoginTimeout(seconds);
    }

}
