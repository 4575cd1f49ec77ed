/*
 * Reports pg_stat_activity entries whose query text contains vacuum: and whose query_start is
 * older than the MIN_VACUUM_TIME parameter, in minutes. No state filter is applied, so entries in
 * any state qualify. The pattern also matches autovacuum worker entries, whose text begins with
 * autovacuum:.
 */
package com.zaltadex.iwc.alerts.definitions;

import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;

public class PgLongRunningVacuumAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    private static final String MSG_NO_RESULTS = "There are no records of the vacuum process running for more than ${MINUTES} minute(s).";
    private static final String MIN_VACUUM_TIME = "MIN_VACUUM_TIME";
    /**
     * The bound value is the bare LIKE pattern; the parameter binding supplies the quoting.
     */
    private static final String NAMED_PARAM_VALUE = "%vacuum:%";

    /**
     * Minutes are rounded to two decimals and must exceed the threshold. With a threshold of 10, a
     * vacuum at 10.00 minutes is skipped and one at 10.01 is reported.
     */
    @Language("SQL")
    private static final String SQL = "select pid ||' : '|| query, round(cast((extract(epoch from current_timestamp) - extract(epoch from query_start))/60 as numeric), 2) from ${SCHEMA}.pg_stat_activity where query like :NAMED_PARAM and query_start is not null and round(cast((extract(epoch from current_timestamp) - extract(epoch from query_start))/60 as numeric), 2) > :MIN_VACUUM_TIME";

    @Override
    protected void runAlert() throws Exception {
        
        var minVacuumTime = getAlertParameterMap().get(MIN_VACUUM_TIME);

        if (minVacuumTime == null || minVacuumTime.isEmpty()) {

            abortRun("Minimum vacuum time parameter is empty");
            
        }
        
        setNoResultsReturnedMessage(StrSubstitutor.replace(MSG_NO_RESULTS, Map.of("MINUTES", minVacuumTime)));
        setExecutionQuery(SQL);
        // MIN_VACUUM_TIME serves as both the alert parameter key and the SQL named parameter,
        // bound as a Double.
        setParamMap(Map.of("NAMED_PARAM", NAMED_PARAM_VALUE, MIN_VACUUM_TIME, Double.valueOf(minVacuumTime)));
        runAlert(getAlertParameterMap().get("EXECUTION_OPTION"), getAlertParameterMap().get("SCHEMA_LIST"), "pg_stat_activity");

    }

}
