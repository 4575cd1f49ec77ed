package com.telletix.dpa.database.oracle.serverinfo;

import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;

import java.util.List;

/**
 * Tablespace information of an Oracle database.
 */
public interface OracleTablespaceInfoDao {

    /**
     * Matching ignores case.
     */
    boolean tablespaceExists(String tablespaceName);

    /**
     * The size in megabytes the tablespace can reach: the maximum size of its auto-extensible data
     * files, the current size of the others.
     */
    long getTablespaceMaxSize(String tablespaceName);

    /**
     * The online permanent tablespaces, by name.
     */
    List<OracleTablespace> getPermanentTablespaces();
}
