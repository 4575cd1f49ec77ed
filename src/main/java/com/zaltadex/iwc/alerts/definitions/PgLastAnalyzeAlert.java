/*
 * Lists each user table that has been manually analyzed, with when it happened and how many whole
 * hours ago, through the inherited runAlert reading pg_stat_user_tables.
 */
package com.zaltadex.iwc.alerts.definitions;

import org.intellij.lang.annotations.Language;

public class PgLastAnalyzeAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    private static final String ALERT_DESCRIPTION = "${TABLE_NAME} was last analyzed on ${OPERATION_TIME} (${TIME_DIFF} hour(s) ago).";
    private static final String MSG_NO_RESULTS = "There are no records of the analyze operation being manually run. Log in to the database instance as a superuser or database owner and run the analyze command.";
    
    /**
     * TIME_DIFF is the epoch difference in seconds divided by 3600 and rounded, so an analyze 90
     * minutes ago shows as 2 hours. Tables never analyzed have a null last_analyze and are left
     * out.
     */
    @Language("SQL")
    private static final String SQL = "select schemaname ||'.'||relname as TABLE_NAME, to_char(last_analyze, 'DD Mon YYYY HH:MI:SSPM') as OPERATION_TIME, round(cast((extract(epoch from current_timestamp) - extract(epoch from last_analyze))/3600 as numeric), 0) as TIME_DIFF from ${SCHEMA}.pg_stat_user_tables where last_analyze is not null";

    @Override
    protected void runAlert() throws Exception {

        setAlertDescription(ALERT_DESCRIPTION);
        setNoResultsReturnedMessage(MSG_NO_RESULTS);
        setExecutionQuery(SQL);
        runAlert(getAlertParameterMap().get("EXECUTION_OPTION"), getAlertParameterMap().get("SCHEMA_LIST"), "pg_stat_user_tables");

    }

}
