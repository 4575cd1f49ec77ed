/*
 * Lists the four threshold scopes, each with a one-letter database code. fromDbValue maps a code
 * back to its scope and returns null for an unknown code or null.
 */
package com.zaltadex.iwc.iostats.domain;

public enum IOThresholdType {
    INSTANCE("I"),
    DRIVE("D"),
    FILE("F"),
    GLOBAL("G");

    private final String dbValue;

    IOThresholdType(String dbValue) {
        this.dbValue = dbValue;
    }

    public String getDbValue() {
        return this.dbValue;
    }

    public static IOThresholdType fromDbValue(final String dbValue) {
        if (INSTANCE.dbValue.equals(dbValue)) {
            return INSTANCE;
        } else if (DRIVE.dbValue.equals(dbValue)) {
            return DRIVE;
        } else if (FILE.dbValue.equals(dbValue)) {
            return FILE;
        } else if (GLOBAL.dbValue.equals(dbValue)) {
            return GLOBAL;
        }

        return null;
    }
}
