/*
 * Reports, per database, what percentage of the server's max_connections setting its backends are
 * using. The query sums numbackends from pg_stat_database for each database and divides by
 * max_connections. Each returned row becomes one numeric result keyed by database name, with a
 * message built from the same value.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;

public class PgTotalConnectionAlert extends AbstractPostgreSqlMultipleNumberAlertTask {
	private static final String MSG_NO_RESULTS = "No connections were found.";
	private static final String ALERT_DESCRIPTION = "Total ${VALUE} connections found.";
	private static final String VALUE = "VALUE";
	private static final String DATABASE_NAME = "DATABASE_NAME";

	/*
     Gets the percentage of connections e.g 
     120 connections out of 200 will show 60 
     to have connection exhaustion alert sitation at 80% for example
     */
	@Language("SQL")
	private static final String SQL = "select round(cast((float4(tc.total_connections)/float4(mc.max_connections))*100 as numeric),2) as " + VALUE + " , "
			+ DATABASE_NAME + " from (select sum(numbackends) as total_connections ,datname as " + DATABASE_NAME + "  from pg_stat_database group by datname) tc, "
			+ "(select setting as max_connections from pg_settings where name = 'max_connections') mc where tc.total_connections > 0";
	
	@Override
	protected void runAlert() throws Exception {
		setNoResultsReturnedMessage(MSG_NO_RESULTS);
		// The SQL has no ${SCHEMA} placeholder, so it runs as written. For example, 120 backends
		// against max_connections of 200 gives 60.00. Databases with zero backends are filtered
		// out, so an idle server can return no rows and fall back to the no-results message.
		getAlertDao(getDatabaseDataSource()).getJdbcTemplate().query(SQL,
				set -> {
					int value = set.getInt(VALUE);
					String databaseName = set.getString(DATABASE_NAME);
					Map<String, Object> valuesMap = Map.of(VALUE, value);
					String resultMessage = StrSubstitutor.replace(ALERT_DESCRIPTION, valuesMap);
					// Each row adds one result keyed by database name. The number in the message
					// is the same percentage, not a raw connection count.
					addResultValue(databaseName, new NumericAlertResultValue(value, resultMessage, 0));
				});
	}
}
