/*
 * Reports dead tuples for each user table with at least one live tuple, either as a raw count or
 * as a percentage of live tuples, chosen by the UNIT alert parameter. The SQL returns both figures
 * per table, and the row callback picks one, renders a per-table description from
 * ALERT_DESCRIPTION and adds a numeric result keyed by the schema-qualified table name.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.RowCallbackHandler;

public class PgDeadTupleAlert extends AbstractPostgreSqlMultipleNumberAlertTask {

    private static final String MSG_NO_RESULTS = "There are no records for the dead tuple ${UNIT}.";
    private static final String ALERT_DESCRIPTION = "${TABLE_NAME} has ${VALUE} of dead tuples.";
    private static final String VALUE = "VALUE";
    private static final String PERCENTAGE = "PERCENTAGE";
    private static final String UNIT = "UNIT";
    private static final String ROW_COUNT = "ROW_COUNT";

    private static final String REPRESENTATION_ROWS = " row(s)";
    private static final String REPRESENTATION_PERCENTAGE = "%";

    /**
     * The n_live_tup > 0 filter keeps the percentage division from dividing by zero; for example,
     * 150 dead and 1000 live tuples give 15.00.
     */
    @Language("SQL")
    private static final String SQL = "select schemaname ||'.'||relname as TABLE_NAME, n_dead_tup as VALUE, round(cast((float4(n_dead_tup)/float4(n_live_tup))*100 as numeric),2) as PERCENTAGE from ${SCHEMA}.pg_stat_user_tables where n_live_tup > 0";

    @Override
    protected void runAlert() throws Exception {

        var unit = getAlertParameterMap().get(UNIT);
        setAlertDescription(ALERT_DESCRIPTION);
        // SQL still holds the ${SCHEMA} placeholder; the query run below is the one returned after
        // the execution option and schema list are applied.
        var processedExecutableQuery = getProcessedExecutableQuery(SQL, getAlertParameterMap().get("EXECUTION_OPTION"), getAlertParameterMap().get("SCHEMA_LIST"));
        setNoResultsReturnedMessage(StrSubstitutor.replace(MSG_NO_RESULTS, Map.of(UNIT, unit)));
            
        getAlertDao(getDatabaseDataSource()).getJdbcTemplate().query(processedExecutableQuery, (RowCallbackHandler) rs -> {
            
            var tableName = rs.getString("TABLE_NAME");
            var value = rs.getInt(VALUE);
            var percentage = rs.getDouble(PERCENTAGE);

            // Any UNIT other than ROW_COUNT falls through to the percentage branch.
            if (unit.equals(ROW_COUNT)) {

                var description = StrSubstitutor.replace(ALERT_DESCRIPTION, Map.of("TABLE_NAME", tableName, VALUE, value + REPRESENTATION_ROWS));
                addResultValue(tableName, new NumericAlertResultValue(value, description, 0));

            } else {
                
                // Locale.US fixes the separators regardless of the JVM default locale, so 1234.5
                // renders as 1,234.5%. Trailing zeros are dropped, so 15.00 shows as 15%.
                var numberFormat = NumberFormat.getNumberInstance(Locale.US);
                numberFormat.setMaximumFractionDigits(2);
                var description = StrSubstitutor.replace(ALERT_DESCRIPTION, Map.of("TABLE_NAME", tableName, VALUE, numberFormat.format(percentage) + REPRESENTATION_PERCENTAGE));
                addResultValue(tableName, new NumericAlertResultValue(percentage, description, 2));

            }
            
        });

    }

}
