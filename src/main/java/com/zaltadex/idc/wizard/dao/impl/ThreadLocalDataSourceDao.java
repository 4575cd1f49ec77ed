/*
 * Base DAO that puts an injected exception translator on the inherited JdbcTemplate during
 * Spring's DAO initialization.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.ignite.common.jdbc.datasource.ThreadLocalDataSourceSQLExceptionTranslator;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class ThreadLocalDataSourceDao extends JdbcDaoSupport {
    private ThreadLocalDataSourceSQLExceptionTranslator sqlExceptionTranslator;

    final public void setSQLExceptionTranslator(ThreadLocalDataSourceSQLExceptionTranslator sqlExceptionTranslator) {
        this.sqlExceptionTranslator = sqlExceptionTranslator;
    }

    @Override
    final protected void initDao() throws Exception {
        // The translator must be set before this runs; subclasses add setup through initDaoImpl,
        // because initDao is final.
        getJdbcTemplate().setExceptionTranslator(sqlExceptionTranslator);
        initDaoImpl();
    }

    protected void initDaoImpl() {
    }
}
