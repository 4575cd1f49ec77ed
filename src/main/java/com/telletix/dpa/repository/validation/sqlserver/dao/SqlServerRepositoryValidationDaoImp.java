/*
 * Implements SQL Server checks through the inherited JDBC template. Existence checks count rows in
 * system catalogs, with the name bound as a parameter. Queries that must name a database instead
 * place a bracket-escaped name into the SQL text, because identifiers cannot be bound. userExists
 * and isDbOwner switch the current database with USE and switch back to master in finally, so the
 * checked database is not left in use.
 */
package com.telletix.dpa.repository.validation.sqlserver.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerTable;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public class SqlServerRepositoryValidationDaoImp extends ThreadLocalDataSourceDao implements SqlServerRepositoryValidationDao {

    /**
     * Read by databaseExists, which returns true only when the count is exactly 1.
     */
    private static final String DATABASE_EXISTS = "select count(*) from sysdatabases d where name = ?";
    /**
     * NOLOCK reads the catalog without waiting on locks held by other sessions.
     */
    private static final String BASE_TABLES = "select TABLE_SCHEMA,TABLE_NAME from model.INFORMATION_SCHEMA.TABLES with (NOLOCK) where TABLE_TYPE = 'BASE TABLE'";
    private static final String CURRENT_USER = "select CURRENT_USER";
    /**
     * ${DATABASE} is filled in by StrSubstitutor in getDatabaseTables.
     */
    private static final String TABLES = "select TABLE_SCHEMA,TABLE_NAME " +
                                         "from [${DATABASE}].INFORMATION_SCHEMA.TABLES with (NOLOCK) " +
                                         "where TABLE_TYPE='BASE TABLE'";

    private static final String IS_DB_OWNER = "select IS_MEMBER ('db_owner')";
    private static final String LOGIN_EXISTS = "select count(*) from syslogins with (NOLOCK) where name = ?";

    @Override
    public List<SQLServerTable> getTablesInModelDatabase() {
        return getJdbcTemplate().query(
                BASE_TABLES,
                (resultSet, rowNum) -> new SQLServerTable(resultSet.getString(1), resultSet.getString(2)));
    }

    @Override
    public List<SQLServerTable> getDatabaseTables(final String databaseName) {
        // Example: the name a]b becomes a]]b, so the query reads [a]]b].INFORMATION_SCHEMA.TABLES.
        final String query = StrSubstitutor.replace(TABLES, Map.of("DATABASE", escapeBracketIdentifier(databaseName)));

        return getJdbcTemplate()
            .query(query, (resultSet, rowNum) -> new SQLServerTable(resultSet.getString(1), resultSet.getString(2)));

    }

    @Override
    public boolean databaseExists(String databaseName) {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), DATABASE_EXISTS, new Object[]{databaseName}) == 1;
    }

    @Override
    public boolean userExists(String userName) {
        // go to the user database
        getJdbcTemplate().update("use [" + escapeBracketIdentifier(userName) + "]");
        try {
            // The user counts as existing unless the database context maps the session to guest.
            return !"guest".equals(getJdbcTemplate().queryForObject(CURRENT_USER, String.class));
        } finally {
            // go back to the master database to be not blocked (the given database was in use by us)
            getJdbcTemplate().update("use [master]");
        }
    }

    @Override
    public boolean isDbOwner(String databaseName) {
        // go to the user database
        getJdbcTemplate().update("use [" + escapeBracketIdentifier(databaseName) + "]");
        try {
            // IS_MEMBER is evaluated in the database just selected, so the answer concerns that
            // database rather than master.
            return SpringJdbcUtils.queryForInt(getJdbcTemplate(), IS_DB_OWNER) == 1;
        } finally {
            // go back to the master database to be not blocked (the given database was in use by us)
            getJdbcTemplate().update("use [master]");
        }
    }

    @Override
    public boolean loginExists(String loginName) {
        // Unlike databaseExists, any positive count counts as found.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), LOGIN_EXISTS, new Object[]{loginName}) > 0;
    }

    // doubles closing brackets so the name cannot leave a [bracketed] identifier
    private static String escapeBracketIdentifier(String name) {
        return StringUtils.replace(name, "]", "]]");
    }
}
