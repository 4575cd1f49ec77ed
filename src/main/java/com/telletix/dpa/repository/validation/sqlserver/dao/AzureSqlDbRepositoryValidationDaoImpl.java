/*
 * Answers Azure SQL repository checks through the inherited JDBC template. Each query is a
 * single-row select that is read as a count, a flag or a string.
 */
package com.telletix.dpa.repository.validation.sqlserver.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import org.intellij.lang.annotations.Language;

public class AzureSqlDbRepositoryValidationDaoImpl extends ThreadLocalDataSourceDao implements AzureSqlDbRepositoryValidationDao {

    /**
     * IS_ROLEMEMBER returns 1 when the current user belongs to the role.
     */
    @Language("SQL")
    private static final String IS_DB_OWNER = "select IS_ROLEMEMBER( 'db_owner' )";

    @Language("SQL")
    private static final String IS_DB_EMPTY = "select COUNT(*) from SYS.TABLES where TYPE = 'U'";

    @Language("SQL")
    private static final String CURRENT_USERNAME = "select current_user";

    @Language("SQL")
    private static final String CURRENT_SCHEMA = "select SCHEMA_NAME()";

    @Override
    public boolean isDbOwner() {
        // Any result other than 1 counts as not an owner.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), IS_DB_OWNER) == 1;
    }

    @Override
    public boolean isDatabaseEmpty() {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), IS_DB_EMPTY) == 0;
    }

    @Override
    public String getCurrentUser() {
        return getJdbcTemplate().queryForObject(CURRENT_USERNAME, String.class );
    }

    @Override
    public boolean schemaExists() {
        // True when SCHEMA_NAME() returns a non-null default schema for the current user.
        return getJdbcTemplate().queryForObject(CURRENT_SCHEMA, String.class ) != null;
    }

}
