package com.telletix.dpa.repository.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.telletix.dpa.core.domain.Version;
import com.telletix.dpa.core.domain.VersionImpl;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import org.intellij.lang.annotations.Language;

/**
 * Server information of a SQL Server repository candidate, read through the thread-bound data
 * source.
 */
public class SqlServerRepositoryServerInfoDao extends ThreadLocalDataSourceDao {

    @Language("SQL")
    private static final String PRODUCT_VERSION = "select CONVERT(nvarchar(128), SERVERPROPERTY('ProductVersion'))";

    /**
     * This is the same query as the Azure DAO's. The int conversion lets queryForInt read it
     * directly.
     */
    @Language("SQL")
    private static final String ENGINE_EDITION = "select CONVERT(int, SERVERPROPERTY('EngineEdition'))";

    /**
     * COALESCE falls back to MachineName when ComputerNamePhysicalNetBIOS is NULL. Both are
     * converted from sql_variant to nvarchar so COALESCE sees a single type.
     */
    @Language("SQL")
    private static final String HOST_NAME =
        "select COALESCE(convert(nvarchar(128), serverproperty('ComputerNamePhysicalNetBIOS')), convert(nvarchar(128), serverproperty('MachineName')))";

    /**
     * Product version, e.g. "15.0.2000.5".
     */
    public Version getDatabaseVersion() {
        return new VersionImpl(getJdbcTemplate().queryForObject(PRODUCT_VERSION, String.class));
    }

    /**
     * Engine edition number as SQL Server reports it (SqlServerEngineEdition maps it).
     */
    public int getEngineEdition() {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), ENGINE_EDITION);
    }

    /**
     * Physical host name of the server, so a failover cluster gives the active node.
     */
    public String getHostName() {
        return getJdbcTemplate().queryForObject(HOST_NAME, String.class);
    }
}
