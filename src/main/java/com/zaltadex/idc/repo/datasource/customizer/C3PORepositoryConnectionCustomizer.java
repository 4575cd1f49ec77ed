package com.zaltadex.idc.repo.datasource.customizer;

import com.mchange.v2.c3p0.AbstractConnectionCustomizer;
import com.mchange.v2.c3p0.ConnectionCustomizer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base customizer that only traces connection lifecycle events. c3p0 creates it by class name, so
 * it needs a public no-argument constructor, and any exception thrown from a hook fails that pool
 * operation.
 */
public class C3PORepositoryConnectionCustomizer extends AbstractConnectionCustomizer implements ConnectionCustomizer {

    protected static final Logger LOGGER = LoggerFactory
            .getLogger(C3PORepositoryConnectionCustomizer.class);

    /**
     * Whenever a Connection is first acquired from the underlying pooled datasource by this customizer,
     * this method is invoked.
     *
     * @param connection the connection
     * @param dataSourceName the parent data source
     */
    public void onAcquire(final Connection connection, final String dataSourceName) throws Exception {
        LOGGER.trace("Acquired Repository connection [{}] from data source [{}]", connection, dataSourceName);
    }

    /**
     * Whenever a Connection is closed and released to an underlying pooled datasource by this customizer,
     * this method is invoked.
     *
     * @param connection the connection
     * @param dataSourceName the parent data source
     */
    public void onCheckIn(final Connection connection, final String dataSourceName) throws Exception {
        LOGGER.trace("Checked in Repository connection [{}] from data source [{}]", connection, dataSourceName);
    }

    /**
     * Whenever a Connection is checked out of an underlying pooled datasource by this customizer,
     * this method is invoked.
     *
     * @param connection the connection
     * @param dataSourceName the parent data source
     */
    public void onCheckOut(final Connection connection, final String dataSourceName) throws Exception {
        LOGGER.trace("Checked out Repository connection [{}] from data source [{}]", connection, dataSourceName);
    }

    /**
     * This method is called before a Connection is permanently destroyed.
     *
     * @param connection the connection
     * @param dataSourceName the parent data source
     */
    public void onDestroy(final Connection connection, final String dataSourceName) throws Exception {
        LOGGER.trace("Destroyed Repository connection [{}] from data source [{}]", connection, dataSourceName);
    }

}
