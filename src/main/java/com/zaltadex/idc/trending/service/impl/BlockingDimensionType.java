package com.zaltadex.idc.trending.service.impl;

/**
 * Dimensions that blocking time is summarized by. Each has a one-character key stored in the
 * DIMENSIONTYPE column of the blocking summary tables, the column of the sample table (CONSW)
 * holding its value, and the dimension summary table joined to keep only summarized items. The
 * idle blocker stands for blockers that were not active when sampled; it has no column or table
 * and is stored under a fixed hidden SQL hash.
 */
public enum BlockingDimensionType {
    /**
     * Keys must stay distinct because fromKey returns the first match. They are stored in the
     * DIMENSIONTYPE column, so changing one leaves rows already written unmatched.
     */
    SQL('S', "IZHO", "CON_SQL", "SQLHASH"),
    PLAN('P', "ORPH", "CON_PLAN", "PLANHASH"),
    EVENT('E', "KEEQ", "CON_EVENT", "EVENTID"),
    PROGRAM('R', "UDPW", "CON_PROGRAM", "PROGRAMID"),
    OSUSER('O', "IXOY", "CON_OSUSER", "OSUSERID"),
    DBUSER('U', "XCUW", "CON_DBUSER", "DBUSERID"),
    MACHINE('M', "PWMY", "CON_MACHINE", "MACHINEID"),
    MODULE('D', "DBML", "CON_MODULE", "MODULEID"),
    ACTION('A', "RMAL", "CON_ACTION", "ACTIONID"),
    OBJECT('B', "HGOB", "CON_OBJECT", "OBJECTID"),
    FILE('F', "CTFL", "CON_FILE", "FILEID"),
    /**
     * The data column, table prefix and id column are null here, so callers must check for null
     * before building SQL from them.
     */
    IDLE_BLOCKER('I', null, null, null);

    private static final String BLOCKING_SUMMARY_TABLE_NAME = "CON_BLOCKING_SUM";
    private static final String BLOCKING_TEN_MINUTE_TABLE_NAME = "CON_BLOCKING_TEN_MINUTE";
    private static final String SUMMARY_TABLE_DIM_ID_COLUMN_NAME = "DIMENSIONID";
    private static final String SUMMARY_TABLE_DIM_TYPE_COLUMN_NAME = "DIMENSIONTYPE";
    /** Hidden SQL hash (at most -10) under which idle blocker time is stored. */
    private static final long IDLE_BLOCKER_HASH_CODE = -50L;

    private final char key;
    private final String dataColumn;
    private final String tablePrefix;
    private final String idColumn;

    BlockingDimensionType(char key, String dataColumn, String tablePrefix, String idColumn) {
        this.key = key;
        this.dataColumn = dataColumn;
        this.tablePrefix = tablePrefix;
        this.idColumn = idColumn;
    }

    public char getKey() {
        return key;
    }

    /**
     * Column of the sample table holding this dimension's value; null for the idle blocker.
     */
    public String getDataColumn() {
        return dataColumn;
    }

    /**
     * Id column of this dimension's summary table; null for the idle blocker.
     */
    public String getIdColumn() {
        return idColumn;
    }

    /**
     * Summary table of this dimension for a database and period, e.g. CON_SQL_TEN_MINUTE_3 for
     * ('T', 3) and CON_SQL_SUM_3 for hourly ('H') and daily ('D') rows; null for the idle blocker.
     */
    public String getTableName(int databaseId, char period) {
        if (tablePrefix == null) {
            return null;
        }
        // Every period other than 'T' maps to the _SUM_ table, unknown codes included. For
        // example, EVENT with ('H', 7) gives CON_EVENT_SUM_7.
        return tablePrefix + (period == 'T' ? "_TEN_MINUTE_" : "_SUM_") + databaseId;
    }

    /**
     * The dimension id rows without a dimension value of their own are stored under; only the idle
     * blocker is summarized that way.
     */
    public long getHashCode() {
        // The value is the same whichever constant this is called on.
        return IDLE_BLOCKER_HASH_CODE;
    }

    /**
     * @return the type with the given key, or null for an unknown key
     */
    public static BlockingDimensionType fromKey(char key) {
        // A linear scan over values(), which copies the array on each call; with twelve constants
        // this is cheap.
        for (BlockingDimensionType type : values()) {
            if (type.key == key) {
                return type;
            }
        }
        return null;
    }

    /**
     * Blocking summary table (without the database id suffix) for a period: the ten-minute table
     * for 'T', the combined hourly and daily table otherwise.
     */
    public static String getBlockingSummaryTableName(char period) {
        // As in getTableName, anything other than 'T' selects CON_BLOCKING_SUM, so hourly and
        // daily rows share one table.
        return period == 'T' ? BLOCKING_TEN_MINUTE_TABLE_NAME : BLOCKING_SUMMARY_TABLE_NAME;
    }

    public static String getSummaryTableDimIDColumnName() {
        return SUMMARY_TABLE_DIM_ID_COLUMN_NAME;
    }

    public static String getSummaryTableDimTypeColumnName() {
        return SUMMARY_TABLE_DIM_TYPE_COLUMN_NAME;
    }
}
