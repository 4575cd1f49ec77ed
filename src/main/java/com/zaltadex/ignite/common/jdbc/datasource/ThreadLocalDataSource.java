/*
 * A Spring data source that forwards every call to whatever data source ThreadBoundDataSource
 * currently has on top for the calling thread. It holds no target of its own, so each call can
 * reach a different database.
 */
package com.zaltadex.ignite.common.jdbc.datasource;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DelegatingDataSource;

public class ThreadLocalDataSource extends DelegatingDataSource {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Overridden because the parent's startup check would look up a target, and at startup no data
     * source is bound to any thread.
     */
    @Override
	public void afterPropertiesSet() {
		// Do Nothing
	}

	/**
	 * Throws when the thread has nothing bound.
	 */
	@Override
	public DataSource getTargetDataSource() {
        DataSource dataSource = ThreadBoundDataSource.get();
        if (dataSource == null) {
            logger.warn("Datasource not found on current thread");
            throw new IllegalStateException("No DataSource object present in ThreadLocal");
        }
        return dataSource;
    }
	
}
