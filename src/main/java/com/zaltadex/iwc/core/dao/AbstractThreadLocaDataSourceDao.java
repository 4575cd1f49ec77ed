/*
 * Base DAO whose database type comes from ThreadBoundDataSource instead of being fixed per
 * instance, so the value depends on the calling thread. During Spring's DAO initialization it
 * installs the injected SQL exception translator on the JdbcTemplate, so the translator has to be
 * set before initialization.
 */
package com.zaltadex.iwc.core.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Base class for DAOs whose database type is taken from the thread-bound data source.
 */
public abstract class AbstractThreadLocaDataSourceDao extends JdbcDaoSupport {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    private ThreadLocalDataSourceDaoSQLExceptionTranslator sqlExceptionTranslator;

    public void setExceptionTranslator(final ThreadLocalDataSourceDaoSQLExceptionTranslator exceptionTranslator) {
        this.sqlExceptionTranslator = exceptionTranslator;
    }

    @Override
    protected void initDao() throws Exception {
        // initDao runs once during initialization; a translator set after that point is never
        // installed on the template.
        getJdbcTemplate().setExceptionTranslator(sqlExceptionTranslator);
    }

    public DatabaseType getDatabaseType() {
        // A static lookup, so every instance used on the same thread sees the same type.
        return ThreadBoundDataSource.getDatabaseType();
    }
}
