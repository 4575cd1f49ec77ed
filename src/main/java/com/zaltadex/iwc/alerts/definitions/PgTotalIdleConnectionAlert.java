/*
 * Reports, per database, the share of max_connections taken by sessions in the 'idle in
 * transaction' state. The query is resolved against the alert's schema parameters, then run. Each
 * row becomes one numeric result keyed by database name.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;

public class PgTotalIdleConnectionAlert extends AbstractPostgreSqlMultipleNumberAlertTask {
	private static final String MSG_NO_RESULTS = "No idle in transaction connections were found.";
	private static final String ALERT_DESCRIPTION = "Total ${VALUE} Idle connections found.";
	private static final String VALUE = "VALUE";
	private static final String DATABASE_NAME = "DATABASE_NAME";

	/*
     Gets the percentage of connections e.g 
     120 connections out of 200 will show 60 
     to have connection exhaustion alert sitation at 80% for example
     */
	@Language("SQL")
	private static final String SQL = "select round(cast((float4(tc.total_connections)/float4(mc.max_connections))*100 as numeric),2) as " + VALUE
			+ " ," + DATABASE_NAME + " from (select count(*) as total_connections , datname as " + DATABASE_NAME + "  from ${SCHEMA}.pg_stat_activity where "
			+ "state = 'idle in transaction' group by datname) tc, (select setting as max_connections from ${SCHEMA}.pg_settings where name = 'max_connections') mc "
			+ "where tc.total_connections > 0 ";

	@Override
	protected void runAlert() throws Exception {
		setNoResultsReturnedMessage(MSG_NO_RESULTS);
		// The SQL carries ${SCHEMA} placeholders. It is handed to getProcessedExecutableQuery
		// together with the EXECUTION_OPTION and SCHEMA_LIST alert parameters to produce the
		// statement that is run.
		String processedQuery = getProcessedExecutableQuery(SQL, getAlertParameterMap().get("EXECUTION_OPTION"), getAlertParameterMap().get("SCHEMA_LIST"));
		getAlertDao(getDatabaseDataSource()).getJdbcTemplate().query(processedQuery, set -> {
			int value = set.getInt(VALUE);
			String databaseName = set.getString(DATABASE_NAME);
			Map<String, Object> valuesMap = Map.of(VALUE, value);
			// The message's ${VALUE} is filled with the percentage from the query, the same number
			// stored as the result value.
			String resultMessage = StrSubstitutor.replace(ALERT_DESCRIPTION, valuesMap);
			addResultValue(databaseName, new NumericAlertResultValue(value, resultMessage, 0));
		});
	}
}
