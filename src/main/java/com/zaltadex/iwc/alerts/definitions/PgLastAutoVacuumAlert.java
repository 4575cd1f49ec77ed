/*
 * Lists each user table autovacuum has vacuumed, giving when and how many hours ago, by handing
 * the query below to the inherited runAlert with the execution option, the schema list and the
 * pg_stat_user_tables view name.
 */
package com.zaltadex.iwc.alerts.definitions;

import org.intellij.lang.annotations.Language;

public class PgLastAutoVacuumAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    private static final String ALERT_DESCRIPTION = "${TABLE_NAME} was last auto vacuumed on ${OPERATION_TIME} (${TIME_DIFF} hour(s) ago).";
    private static final String MSG_NO_RESULTS = "There are no records of the autovacuum process running. The autovacuum process must be enabled.";

    /**
     * OPERATION_TIME uses the DD Mon YYYY HH:MI:SSPM pattern, a 12-hour clock with an AM or PM
     * suffix, and TIME_DIFF is rounded to whole hours.
     */
    @Language("SQL")
    private static final String SQL = "select schemaname ||'.'||relname as TABLE_NAME, to_char(last_autovacuum, 'DD Mon YYYY HH:MI:SSPM') as OPERATION_TIME, round(cast((extract(epoch from current_timestamp) - extract(epoch from last_autovacuum))/3600 as numeric), 0) as TIME_DIFF from ${SCHEMA}.pg_stat_user_tables where last_autovacuum is not null";

    @Override
    protected void runAlert() throws Exception {
        
        setNoResultsReturnedMessage(MSG_NO_RESULTS);
        setAlertDescription(ALERT_DESCRIPTION);
        setExecutionQuery(SQL);
        runAlert(getAlertParameterMap().get("EXECUTION_OPTION"), getAlertParameterMap().get("SCHEMA_LIST"), "pg_stat_user_tables");

    }

}
