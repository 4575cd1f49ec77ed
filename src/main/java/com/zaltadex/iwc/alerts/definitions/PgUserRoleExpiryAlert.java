/*
 * Reports, for each role with a finite expiry time, how many whole days remain until it expires,
 * or have passed since it did. The schema-processed query returns role name and day count. Each
 * pair becomes one numeric result whose message depends on the sign of the count.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;

public class PgUserRoleExpiryAlert extends AbstractPostgreSqlMultipleNumberAlertTask {
    private static final String EXPIRED_MESSAGE = "Role: ${ROLE} expired ${DAYS} day(s) ago.";
    private static final String EXPIRY_MESSAGE = "Role: ${ROLE} will expire in ${DAYS} day(s).";
    private static final String MSG_NO_RESULTS = "No user roles will expire in fewer days.";
    private static final String ROLE = "ROLE";
    private static final String DAYS = "DAYS";

    /**
     * Subtracts current_timestamp from rolvaliduntil in epoch seconds, divides by 86400 and rounds
     * to whole days. For example, an expiry 36 hours ago gives -1.5, which rounds to -2. Roles
     * with no expiry or an infinite one are excluded, so the remaining values are finite.
     */
    @Language("SQL")
    private static final String SQL = "select rolname, round(cast((extract(epoch from rolvaliduntil) - extract(epoch from current_timestamp))/86400 as numeric), 0) from ${SCHEMA}.pg_roles " +
                "where rolvaliduntil is not null and rolvaliduntil not in ('infinity'::timestamp, '-infinity'::timestamp)";

    @Override
    protected void runAlert() throws Exception {
        setNoResultsReturnedMessage(MSG_NO_RESULTS);
        String processedQuery = getProcessedExecutableQuery(SQL, getAlertParameterMap().get("EXECUTION_OPTION"),
                getAlertParameterMap().get("SCHEMA_LIST"));
        // runNameValueSql yields role name to value as strings, so each count is parsed back with
        // Integer.valueOf before building the result.
        getAlertDao(getDatabaseDataSource()).runNameValueSql(processedQuery).entrySet().forEach(entry -> {
            String role = entry.getKey();
            Integer days = Integer.valueOf(entry.getValue());
            addResultValue(role, getNumericAlertResultValue(role, days));
        });
    }

    private NumericAlertResultValue getNumericAlertResultValue(String role, Integer days) {
        // A negative count means the role has already expired. The message shows the magnitude, so
        // -2 reads as expired 2 day(s) ago, while the stored value stays -2. Zero takes the
        // will-expire branch.
        if (days < 0) {
            Map<String, Object> valuesMap = Map.of(ROLE, role, DAYS, Math.negateExact(days));
            String resultMessage = StrSubstitutor.replace(EXPIRED_MESSAGE, valuesMap);
            return NumericAlertResultValue.getResultValueFromObject(days, resultMessage, 0);
        }
        Map<String, Object> valuesMap = Map.of(ROLE, role, DAYS, days);
        String resultMessage = StrSubstitutor.replace(EXPIRY_MESSAGE, valuesMap);
        return NumericAlertResultValue.getResultValueFromObject(days, resultMessage, 0);
    }
}
