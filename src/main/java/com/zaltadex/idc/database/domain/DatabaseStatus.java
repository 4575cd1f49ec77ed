/*
 * Maps status text to one of four values, using UNKNOWN when nothing matches.
 */
package com.zaltadex.idc.database.domain;

public enum DatabaseStatus {
    UNKNOWN(""),
    STARTED("STARTED"),
    STOPPED("STOPPED"),
    NO_LICENSE("NO_LICENSE");

    private final String value;

    private DatabaseStatus(String value) {
        this.value = value;
    }

    /**
     * Matches ignoring case. Null never matches and so gives UNKNOWN. An empty string matches
     * UNKNOWN's own empty value.
     */
    public static DatabaseStatus fromString(String s) {
        for (DatabaseStatus status : DatabaseStatus.values()) {
            if (status.value.equalsIgnoreCase(s)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
