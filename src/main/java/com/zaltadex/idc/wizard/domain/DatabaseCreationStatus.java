/*
 * Enumerates outcomes of a database creation attempt, each paired with a fixed integer code that
 * toInt returns.
 */
package com.zaltadex.idc.wizard.domain;

public enum DatabaseCreationStatus {
    SUCCEEDED(0),
    FAILED_WITH_EXCEPTION(1),
    FILE_ALREADY_EXISTS(2),
    DATABASE_ALREADY_EXISTS(3),
    DATABASE_NAME_EXCEEDS_MAX_LENGTH(4);

    private final int id;

    DatabaseCreationStatus(int id) {
        this.id = id;
    }

    public int toInt() {
        return id;
    }
}
