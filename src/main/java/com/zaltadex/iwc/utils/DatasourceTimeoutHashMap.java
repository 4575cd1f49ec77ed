package com.zaltadex.iwc.utils;

import com.zaltadex.ignite.common.utils.TimeoutHashMap;

import java.lang.reflect.Method;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Timeout HashMap with extended functionality for connection datasources.
 * Takes care of destroying the datasource if it is a SingleConnectionDataSource or implements a destroy() method.
 *
 */
public class DatasourceTimeoutHashMap<K, DataSource> extends TimeoutHashMap<K, DataSource> {
    private static final long TIMEOUT_DEFAULT = 30 * 60 * 1000L; //default timeout 30min.

    private boolean destroyDatasourceOnRemove;

    public DatasourceTimeoutHashMap(boolean destroyDatasourceOnRemove) {
        this(TIMEOUT_DEFAULT, destroyDatasourceOnRemove);
    }

    public DatasourceTimeoutHashMap(long timeoutMillis, boolean destroyDatasourceOnRemove) {
        super(timeoutMillis);
        this.destroyDatasourceOnRemove = destroyDatasourceOnRemove;
    }

    /**
     * Returns a valid datasource. Returns null if not exists or expired.
     */
    @Override
    public DataSource get(Object key) {
        // Goes through get(key, false), which is the path that hides expired entries.
        return get(key, false);
    }

    /**
     * If the datasource is a SingleConnectionDataSource, call its destroy method.
     * Destroy method can be used for SingleConnectionDataSource objects created for a different database than IWC database
     * to close the db session.
     */
    @Override
    protected void entryRemoved(Object key, DataSource someDataSource) {
        // Only when the flag is set: a SingleConnectionDataSource value is destroyed, any other
        // value has a public no-argument destroy() looked up by reflection. Otherwise nothing is
        // destroyed.
        if( destroyDatasourceOnRemove ) {
            if( someDataSource != null && someDataSource instanceof SingleConnectionDataSource ) {
                // this datasouce is not managed by spring
                ((SingleConnectionDataSource) someDataSource).destroy();
            } else {
                // if the datasource implements an unspecified destroy() method... call it.
                try {
                    // A null value throws NullPointerException here, and the catch below swallows it.
                    Method m = someDataSource.getClass().getMethod("destroy", (Class<?>[]) null);
                    m.invoke(someDataSource);
                } catch (Exception e) {
                    // swallow exception since we can't control if a destroy method exists or not
                }
            }
        }
    }
}
