/*
 * Holds string constants for the MySQL code: names of performance_schema configuration variables,
 * display labels for the transaction collector, column names for blocking, and the table prefix
 * and column names used by the plan poller.
 */
package com.zaltadex.idc.util;

/**
 * Constants used specifically with MySQL.
 *
 */
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public final class MySQLConstants {
    
    // configuration variables
    public static final String MAX_SQL_TEXT_LENGTH = "performance_schema_max_sql_text_length";
    public static final String STATEMENTS_DIGEST = "statements_digest";
    public static final String EVENTS_STATEMENTS_HISTORY_LONG = "events_statements_history_long";
    
    // Variables related to Transaction Collector.
    public static final String MYSQL_TRANS_COL_KEY_NAME = "Session ID";
    public static final String MYSQL_BLOCKING_LOCK_ID = "Transaction ID"; 
    public static final String MYSQL_SQL_TEXT = "SQL Text";
    public static final String MYSQL_TRANS_SQL_TEXT = "Current Query";
    
    // Variables related to blocking.
    public static final String MYSQL_BLOCKING_BLOCKING_LOCK_ID = "BLOCKING_LOCK_ID";    
    public static final String MYSQL_COL_CONNECTION_ID_NAME = "CON_ID";
    public static final String MYSQL_BLOCKING_LOCK_WAIT_AGE = "LOCK_WAIT_AGE_TS";
    
    // Variables related to Plan Poller
    public static final String MYSQL_PLAN_POLL_TABLE = "CONMPT_";
    /**
     * The plan poller's owner, name and type fields map to database, index and operation column
     * names rather than to matching names.
     */
    public static final String MYSQL_OBJECT_OWNER = "DATABASE_NAME";
    public static final String MYSQL_OBJECT_NAME = "INDEX_NAME";
    public static final String MYSQL_OBJECT_TYPE = "OPERATION";	
    public static final String MYSQL_FORMAT_TWO_INPUTS = "inputs";
    public static final String MYSQL_FORMAT_TWO_INPUTS_SELECT_LIST = "inputs_from_select_list";
    
    /**
     * With the class declared final, this private constructor keeps the holder from being
     * instantiated or subclassed.
     */
    private MySQLConstants() {

    }
}
