/*
 * Alert exclusion kinds parsed from text. fromString matches enum names case-insensitively and
 * maps null or any other input to UNRECOGNIZED_EXCLUSION_TYPE instead of throwing.
 */
package com.zaltadex.iwc.alerts;

public enum AlertExclusionType {
    AMAZON_RDS,
    ORACLE_NON_PDB,
    SQL_SERVER_NON_AG,
    UNRECOGNIZED_EXCLUSION_TYPE;
    
    public static AlertExclusionType fromString(String s) {
        if (AMAZON_RDS.name().equalsIgnoreCase(s)) {
            return AMAZON_RDS;
        } else if (ORACLE_NON_PDB.name().equalsIgnoreCase(s)) {
            return ORACLE_NON_PDB;
        } else if (SQL_SERVER_NON_AG.name().equalsIgnoreCase(s)) {
            return SQL_SERVER_NON_AG;
        }
        return UNRECOGNIZED_EXCLUSION_TYPE;
    }
}
