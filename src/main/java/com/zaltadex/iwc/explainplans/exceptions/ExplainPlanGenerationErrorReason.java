/*
 * Classifies why plan generation failed. ExplainPlanGenerationException sets the value by matching
 * driver messages or SQL error codes and picks the user text from it, using UNKNOWN when nothing
 * matches.
 */
package com.zaltadex.iwc.explainplans.exceptions;

public enum ExplainPlanGenerationErrorReason {
    UNKNOWN,
    PLAN_QUERY_TIMEOUT,
    ORACLE_INVALID_SQL_STATEMENT,
    ORACLE_MISSING_KEYWORD,
    ORACLE_TABLE_VIEW_NOT_EXIST,
    ORACLE_INSUFFICIENT_PRIVILEGES,
    ORACLE_INCONSISTENT_DATA_TYPES,
    ORACLE_INVALID_RELATION_OPERATOR,
    ORACLE_UTL_CON_NOT_CONFIGURED,
    SYBASE_OBJECT_IS_TRIGGER,
    SQLSERVER_TABLE_VIEW_NOT_EXIST,
    MYSQL_INSUFFICIENT_PRIVILEGES;
}
