/*
 * Reports active backends whose current query has run longer than the MIN_QUERY_TIME parameter, in
 * minutes, excluding autovacuum workers. The threshold is checked for emptiness, turned into a
 * number and bound as a named parameter together with the LIKE pattern. The inherited runAlert
 * then executes the query against pg_stat_activity.
 */
package com.zaltadex.iwc.alerts.definitions;

import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;

public class PgLongRunningQueryAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    private static final String MSG_NO_RESULTS = "There are no records of any query running for more than ${MINUTES} minute(s).";
    private static final String MIN_QUERY_TIME = "MIN_QUERY_TIME";
    /**
     * The bound value is used as the LIKE pattern, so autovacuum worker statements are excluded.
     */
    private static final String NAMED_PARAM_VALUE = "autovacuum:%";

    /**
     * Elapsed minutes are rounded to two decimals before the strict comparison. With a threshold
     * of 5, a query at 5 min 30 s (5.50) is reported, but one at exactly 5.00 is not.
     */
    @Language("SQL")
    private static final String SQL = "select pid ||' : '|| query, round(cast((extract(epoch from current_timestamp) - extract(epoch from query_start))/60 as numeric), 2) from ${SCHEMA}.pg_stat_activity where state = 'active' and query not like :NAMED_PARAM and query_start is not null and round(cast((extract(epoch from current_timestamp) - extract(epoch from query_start))/60 as numeric), 2) > :MIN_QUERY_TIME";

    @Override
    protected void runAlert() throws Exception {
        
        var minQueryTime = getAlertParameterMap().get(MIN_QUERY_TIME);

        if (minQueryTime == null || minQueryTime.isEmpty()) {

            abortRun("Minimum query time parameter is empty");
            
        }
        
        setNoResultsReturnedMessage(StrSubstitutor.replace(MSG_NO_RESULTS, Map.of("MINUTES", minQueryTime)));
        setExecutionQuery(SQL);
        // Double.valueOf rejects non-numeric text with a NumberFormatException.
        setParamMap(Map.of("NAMED_PARAM", NAMED_PARAM_VALUE, MIN_QUERY_TIME, Double.valueOf(minQueryTime)));
        runAlert(getAlertParameterMap().get("EXECUTION_OPTION"), getAlertParameterMap().get("SCHEMA_LIST"), "pg_stat_activity");

    }
    
}
