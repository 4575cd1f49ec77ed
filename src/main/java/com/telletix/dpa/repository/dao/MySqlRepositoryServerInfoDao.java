package com.telletix.dpa.repository.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.telletix.dpa.core.domain.Version;
import com.telletix.dpa.core.domain.VersionImpl;

import org.intellij.lang.annotations.Language;

/**
 * Server information of a MySQL repository candidate, read through the thread-bound data source.
 */
public class MySqlRepositoryServerInfoDao extends ThreadLocalDataSourceDao {

    @Language("SQL")
    private static final String VERSION = "SELECT VERSION()";

    @Language("SQL")
    private static final String HOST_NAME = "SELECT @@HOSTNAME";

    /**
     * Parsed from the server's version string, e.g. "8.0.33-log" gives 8.0.33.
     */
    public Version getDatabaseVersion() {
        return new VersionImpl(getJdbcTemplate().queryForObject(VERSION, String.class));
    }

    public String getServerName() {
        return getJdbcTemplate().queryForObject(HOST_NAME, String.class);
    }
}
