package com.zaltadex.idc.database.metrics.domain;

public enum MetricsQueryTarget {

    /** Query shall be executed against database that is monitor scope**/
    MONITORED_DATABASE(0),

    /** Query shall be executed against the repository database */
    REPOSITORY(1),

    /** Query shall be executed against database that is monitors for DB2 */
    MULTI_MONITORED_DATABASE(2);

    private final int id;

    MetricsQueryTarget(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The ids are fixed and separate from ordinal, so reordering the constants does not change the
     * mapping.
     */
    public static MetricsQueryTarget fromId(int id) {
        if (id == 0) {
            return MONITORED_DATABASE;
        }
        if (id == 1) {
            return REPOSITORY;
        }
        if (id == 2) {
            return MULTI_MONITORED_DATABASE;
        }
        throw new IllegalArgumentException("Invalid MetricsQueryTarget ID [" + id + "]");
    }
}
