package com.telletix.dpa.repository.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import org.intellij.lang.annotations.Language;

/**
 * Server and database information of an Azure SQL Database repository candidate, read through the
 * thread-bound data source.
 */
public class AzureSqlDbRepositoryServerInfoDao extends ThreadLocalDataSourceDao {

    /**
     * SERVERPROPERTY returns sql_variant, and CONVERT to int gives queryForInt a plain number.
     */
    @Language("SQL")
    private static final String ENGINE_EDITION = "select CONVERT(int, SERVERPROPERTY('EngineEdition'))";

    @Language("SQL")
    private static final String SERVER_NAME = "select @@SERVERNAME";

    /**
     * DB_NAME() is the database the connection is using, so these values describe that database
     * and not the server as a whole.
     */
    @Language("SQL")
    private static final String EDITION = "select CONVERT(nvarchar(128), DATABASEPROPERTYEX(DB_NAME(), 'Edition'))";

    @Language("SQL")
    private static final String UPDATEABILITY = "select CONVERT(nvarchar(128), DATABASEPROPERTYEX(DB_NAME(), 'Updateability'))";

    public int getEngineEdition() {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), ENGINE_EDITION);
    }

    public String getServerName() {
        return getJdbcTemplate().queryForObject(SERVER_NAME, String.class);
    }

    /**
     * Service tier of the database, e.g. "Basic", "Standard" or "Premium".
     */
    public String getEdition() {
        return getJdbcTemplate().queryForObject(EDITION, String.class);
    }

    /**
     * "READ_WRITE" or "READ_ONLY".
     */
    public String getUpdateability() {
        return getJdbcTemplate().queryForObject(UPDATEABILITY, String.class);
    }
}
