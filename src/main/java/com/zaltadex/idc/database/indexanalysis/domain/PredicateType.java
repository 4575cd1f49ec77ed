/*
 * Lists the kinds of plan predicate, each paired with a text value equal to its name.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

public enum PredicateType {
    ACCESS("ACCESS"),
    FILTER("FILTER"),
    OTHER("OTHER"),
    SEEK("SEEK"),
    INFO("INFO");

    private final String dbValue;

    PredicateType(String dbValue) {
        this.dbValue = dbValue;
    }

    public String getDbValue() {
        return dbValue;
    }

    /**
     * Matches that text ignoring case, so "seek" gives SEEK; null or unknown text gives null.
     */
    public static PredicateType fromString(final String type) {
        if (type != null) {
            for (PredicateType predicateType : PredicateType.values()) {
                if (predicateType.dbValue.equalsIgnoreCase(type)) {
                    return predicateType;
                }
            }
        }
        return null;
    }
}
