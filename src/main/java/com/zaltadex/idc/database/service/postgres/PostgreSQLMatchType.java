package com.zaltadex.idc.database.service.postgres;

/**
 * Kind of match between a logged query text and the reference query texts.
 */
public enum PostgreSQLMatchType {
    NONE(0),
    EXACT(1),
    TRUNCATED(2),
    HEURISTIC(3);

    // Used as array index by the statistics collector
    private final int id;

    PostgreSQLMatchType(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }
}
