package com.telletix.dpa.database.oracle.serverinfo;

import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tablespaces of an Oracle database offered for the tables of the product.
 */
public class OracleTablespaceInfoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OracleTablespaceInfoService.class);

    /**
     * Must be set through the setter before use.
     */
    private OracleTablespaceInfoDao oracleTablespaceInfoDao;

    public void setOracleTablespaceInfoDao(final OracleTablespaceInfoDao oracleTablespaceInfoDao) {
        this.oracleTablespaceInfoDao = oracleTablespaceInfoDao;
    }

    /**
     * The permanent tablespaces by name, the given default one (matched ignoring case) marked as
     * default.
     */
    public List<OracleTablespace> getPermanentTablespaces(final String defaultTablespace) {
        LOGGER.trace("getPermanentTablespaces(defaultTablespace = [{}])", defaultTablespace);
        final List<OracleTablespace> tablespaces = oracleTablespaceInfoDao.getPermanentTablespaces();
        // The list returned by the DAO is changed in place. A null default marks no tablespace.
        tablespaces.forEach(tablespace -> tablespace.setIsDefaultTablespace(tablespace.getName().equalsIgnoreCase(defaultTablespace)));
        return tablespaces;
    }
}
