/*
 * Lists database editions, each with a numeric id, and resolves an edition either from its id or
 * from an edition string for a given database type.
 */
package com.zaltadex.idc.database.domain;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.mapping.DatabaseEditionMapper;

/**
 * Database editions
 */
public enum DatabaseEdition {
    ENTERPRISE(1), STANDARD(2), DEVELOPER(3), EXPRESS(4), DATACENTER(5), PERSONAL(6), BUSINESS(7),
    WEB(8), WORKGROUP(9), BASIC(11), ASMI(13), ASDB(14), COMMUNITY(15), UNKNOWN(10),
    NOT_COLLECTED(99);

    private final int id;

    private DatabaseEdition(final int ID) {
        id = ID;
    }

    public int getId() {
        return id;
    }

    /**
     * Get DatabaseEdition instance from db edition id
     * 
     * @param id the edition id
     * 
     * @return the DatabaseEdition instance
     * 
     * @throws IllegalArgumentException if unknown edition id
     */
    public static DatabaseEdition fromId(int id) {
        // Linear search over all constants. The ids are not contiguous, so 12 has no edition and
        // fromId(12) throws.
        for (DatabaseEdition element : DatabaseEdition.values()) {
            if (element.getId() == id) {
                return element;
            }
        }
        throw new IllegalArgumentException("Unknown edition id [" + id + "]");
    }
    
    public static DatabaseEdition fromEditionString(String editionString, DatabaseType databaseType) {
        if (editionString != null) {
            // Surrounding whitespace is removed before the mapper sees the string, while a null is
            // passed on unchanged.
            editionString = editionString.trim();
        }
        return DatabaseEditionMapper.getDatabaseEditionInfo(databaseType, editionString).getDatabaseEdition();
    }
}
