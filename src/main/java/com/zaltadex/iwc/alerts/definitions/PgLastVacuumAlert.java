/*
 * Lists each user table with a recorded manual vacuum, its time and the hours elapsed. It sets the
 * description, no-results message and query, then delegates to the inherited runAlert over
 * pg_stat_user_tables.
 */
package com.zaltadex.iwc.alerts.definitions;

import org.intellij.lang.annotations.Language;

public class PgLastVacuumAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    private static final String ALERT_DESCRIPTION = "${TABLE_NAME} was last vacuumed on ${OPERATION_TIME} (${TIME_DIFF} hour(s) ago).";
    private static final String MSG_NO_RESULTS = "There are no records of the vacuum operation being run manually. If autovacuum is enabled, records of manual vacuums are not expected. If not, log in to the database instance as a superuser or database owner and run the vacuum command.";

    /**
     * Only tables with a non-null last_vacuum appear. A vacuum 150 minutes ago gives 2.5, which
     * rounds to 3 hours.
     */
    @Language("SQL")
    private static final String SQL = "select schemaname ||'.'||relname as TABLE_NAME, to_char(last_vacuum, 'DD Mon YYYY HH:MI:SSPM') as OPERATION_TIME, round(cast((extract(epoch from current_timestamp) - extract(epoch from last_vacuum))/3600 as numeric), 0) as TIME_DIFF from ${SCHEMA}.pg_stat_user_tables where last_vacuum is not null";

    @Override
    protected void runAlert() throws Exception {

        setNoResultsReturnedMessage(MSG_NO_RESULTS);
        setAlertDescription(ALERT_DESCRIPTION);
        setExecutionQuery(SQL);
        runAlert(getAlertParameterMap().get("EXECUTION_OPTION"), getAlertParameterMap().get("SCHEMA_LIST"), "pg_stat_user_tables");
        
    }

}
