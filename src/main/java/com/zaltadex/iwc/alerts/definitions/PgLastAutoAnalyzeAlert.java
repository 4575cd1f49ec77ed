/*
 * Lists each user table that autovacuum has analyzed, with the 12-hour formatted time of the last
 * auto-analyze and the hours since, using the inherited runAlert over pg_stat_user_tables.
 */
package com.zaltadex.iwc.alerts.definitions;

import org.intellij.lang.annotations.Language;

public class PgLastAutoAnalyzeAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    /**
     * The placeholders match the SQL column aliases TABLE_NAME, OPERATION_TIME and TIME_DIFF.
     */
    private static final String ALERT_DESCRIPTION = "${TABLE_NAME} was last auto analyzed on ${OPERATION_TIME} (${TIME_DIFF} hour(s) ago).";
    private static final String MSG_NO_RESULTS = " There are no records of the autovacuum process automatically triggering an analyze operation. The autovacuum process must be enabled.";

    /**
     * Rows with a null last_autoanalyze are filtered out; an auto-analyze 29 minutes ago rounds to
     * 0 hours.
     */
    @Language("SQL")
    private static final String SQL = "select schemaname ||'.'||relname as TABLE_NAME, to_char(last_autoanalyze, 'DD Mon YYYY HH:MI:SSPM') as OPERATION_TIME, round(cast((extract(epoch from current_timestamp) - extract(epoch from last_autoanalyze))/3600 as numeric), 0) as TIME_DIFF from ${SCHEMA}.pg_stat_user_tables where last_autoanalyze is not null";

    @Override
    protected void runAlert() throws Exception {
        
        setNoResultsReturnedMessage(MSG_NO_RESULTS);
        setAlertDescription(ALERT_DESCRIPTION);
        setExecutionQuery(SQL);
        runAlert(getAlertParameterMap().get("EXECUTION_OPTION"), getAlertParameterMap().get("SCHEMA_LIST"), "pg_stat_user_tables");

    }

}
