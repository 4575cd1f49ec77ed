/*
 * Concrete c3p0 variant: closing shuts down the held pool and clears it, and the JDBC wrapper
 * calls go to the held pool.
 */
package com.zaltadex.idc.repo.datasource;

import com.mchange.v2.c3p0.AbstractComboPooledDataSource;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.SQLException;
import java.util.Optional;
import java.util.logging.Logger;

public class C3P0DelegatingRepositoryDataSource extends AbstractDelegatingRepositoryDataSource {

    @Override
    public synchronized void closeDataSource() {
        final ComboPooledDataSource target = this.targetDataSource;
        if (target != null) {
            target.close();
            clearTargetDataSource();
        }
    }

    @Override
    public String getTargetJdbcUrl() {
        // Returns null instead of throwing when no pool is set, unlike the other getters.
        return Optional.ofNullable(targetDataSource)
                .map(AbstractComboPooledDataSource::getJdbcUrl)
                .orElse(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        return getTargetDataSource().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return getTargetDataSource().isWrapperFor(iface);
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("global");
    }
}
