/*
 * DAO whose methods each run one query on the thread-bound data source and return a single value,
 * keeping no state between calls. isCdbRoot and isCdbSeed both go through getContainerName. Each
 * of them therefore runs its own CON_NAME query and compares the result with a container name,
 * ignoring case.
 */
package com.telletix.dpa.repository.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.telletix.dpa.core.domain.Version;
import com.telletix.dpa.core.domain.VersionImpl;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.util.List;

import org.intellij.lang.annotations.Language;

/**
 * Server information of an Oracle repository candidate, read through the thread-bound data source.
 * The USERENV context needs no privileges; the container values need Oracle 12 or later.
 */
public class OracleRepositoryServerInfoDao extends ThreadLocalDataSourceDao {

    /**
     * Names of the root and seed containers of a container database.
     */
    private static final String CDB_ROOT = "CDB$ROOT";
    private static final String PDB_SEED = "PDB$SEED";

    /**
     * The LIKE filter keeps the database product row among the component rows of the view.
     */
    @Language("SQL")
    private static final String VERSION = "select VERSION from PRODUCT_COMPONENT_VERSION where PRODUCT like 'Oracle%'";

    @Language("SQL")
    private static final String CON_ID = "select SYS_CONTEXT('USERENV', 'CON_ID') from DUAL";

    @Language("SQL")
    private static final String CON_NAME = "select SYS_CONTEXT('USERENV', 'CON_NAME') from DUAL";

    @Language("SQL")
    private static final String DB_NAME = "select SYS_CONTEXT('USERENV', 'DB_NAME') from DUAL";

    @Language("SQL")
    private static final String INSTANCE_NAME = "select SYS_CONTEXT('USERENV', 'INSTANCE_NAME') from DUAL";

    @Language("SQL")
    private static final String HOST_NAME = "select SYS_CONTEXT('USERENV', 'SERVER_HOST') from DUAL";

    /**
     * Version of the database product, e.g. "19.0.0.0.0" gives 19.
     */
    public Version getDatabaseVersion() {
        // A list is used rather than queryForObject, so no matching row gives an empty list
        // instead of an exception. With several rows, the first one returned is used.
        List<String> versions = getJdbcTemplate().queryForList(VERSION, String.class);
        return new VersionImpl(versions.isEmpty() ? "" : versions.get(0));
    }

    /**
     * A container database gives every container an id above 0; a non-CDB gives 0.
     */
    public boolean isMultitenant() {
        // Any id above 0 counts, so the root container and each pluggable database all report
        // true.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), CON_ID) > 0;
    }

    public boolean isCdbRoot() {
        // equalsIgnoreCase gives false for a null container name rather than an exception.
        return CDB_ROOT.equalsIgnoreCase(getContainerName());
    }

    public boolean isCdbSeed() {
        return PDB_SEED.equalsIgnoreCase(getContainerName());
    }

    public String getContainerName() {
        return getJdbcTemplate().queryForObject(CON_NAME, String.class);
    }

    public String getDatabaseName() {
        return getJdbcTemplate().queryForObject(DB_NAME, String.class);
    }

    public String getInstanceName() {
        return getJdbcTemplate().queryForObject(INSTANCE_NAME, String.class);
    }

    public String getHostName() {
        return getJdbcTemplate().queryForObject(HOST_NAME, String.class);
    }
}
