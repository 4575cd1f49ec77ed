/*
 * Runs three fixed dictionary queries through the JdbcTemplate from the inherited getJdbcTemplate,
 * passing the tablespace name as a bind parameter where one is needed. It turns the single values
 * or rows into the results the interface describes. Both name lookups upper-case each side, so
 * case does not matter.
 */
package com.telletix.dpa.database.oracle.serverinfo;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;

import java.util.List;

import org.intellij.lang.annotations.Language;

/**
 * Tablespace information read from the DBA views through the data source bound to the current
 * thread.
 */
public class OracleTablespaceInfoDaoImpl extends ThreadLocalDataSourceDao implements OracleTablespaceInfoDao {

    @Language("SQL")
    private static final String TABLESPACE_EXISTS =
            "select count(*) from dba_tablespaces where upper(tablespace_name) = upper(?)";

    /**
     * Each data file counts once; greatest keeps a file that is already larger than its maximum at
     * its current size. One auto-extensible 100 MB file with a 1 GB maximum plus a fixed 50 MB
     * file gives 1024 + 50 = 1074. When no file matches, nvl gives 0.
     */
    @Language("SQL")
    private static final String TABLESPACE_MAX_SIZE =
            "select nvl(floor(sum(case when autoextensible = 'YES' then greatest(maxbytes, bytes) else bytes end)"
                    + " / 1024 / 1024), 0)"
                    + " from dba_data_files where upper(tablespace_name) = upper(?)";

    /**
     * The correlated count matches names exactly, because t.tablespace_name comes straight from
     * dba_tablespaces.
     */
    @Language("SQL")
    private static final String PERMANENT_TABLESPACES =
            "select t.tablespace_name,"
                    + " (select count(*) from dba_data_files f where f.tablespace_name = t.tablespace_name"
                    + " and f.autoextensible = 'YES') autoextensible_files"
                    + " from dba_tablespaces t"
                    + " where t.contents = 'PERMANENT' and t.status = 'ONLINE'"
                    + " order by t.tablespace_name";

    @Override
    public boolean tablespaceExists(final String tablespaceName) {
        final Integer count = getJdbcTemplate().queryForObject(TABLESPACE_EXISTS, Integer.class, tablespaceName);
        // A null count is treated as no tablespace.
        return count != null && count > 0;
    }

    @Override
    public long getTablespaceMaxSize(final String tablespaceName) {
        final Long size = getJdbcTemplate().queryForObject(TABLESPACE_MAX_SIZE, Long.class, tablespaceName);
        return size != null ? size : 0L;
    }

    @Override
    public List<OracleTablespace> getPermanentTablespaces() {
        return getJdbcTemplate().query(PERMANENT_TABLESPACES, (rs, rowNum) -> {
            final OracleTablespace tablespace = new OracleTablespace(rs.getString("tablespace_name"));
            // A tablespace counts as auto-extensible when at least one of its data files is.
            tablespace.setAutoExtensible(rs.getInt("autoextensible_files") > 0);
            return tablespace;
        });
    }
}
