/*
 * Reports whether a named Windows service on a SQLSERVER host is not running, by asking
 * xp_servicecontrol for its state and turning that text into a boolean result.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

/**
 * A boolean alert that monitors the run state of a Windows service.
 */
public class WindowsServiceNotRunningAlert extends AbstractAlertTask {
	
	public AlertResultType getResultType() {
		return AlertResultType.BOOLEAN;
	}
	
	public boolean supportsDatabaseType(DatabaseType dbType) {
		return (dbType == DatabaseType.SQLSERVER);
	}

	protected void runAlert() throws Exception {
		final String serviceName = this
				.getAlertParameterMap().get("SERVICE_NAME");
		// abortRun is called when SERVICE_NAME is missing or empty.
		if (StringUtils.isEmpty(serviceName)) {
			abortRun("Service name parameter is empty");
		}
		
		final AlertTaskDao dao = getAlertDao(getDatabaseDataSource());
		// escape quotes so the service name stays a single string literal
		final String sql = "xp_servicecontrol 'querystate','"
				+ String.valueOf(serviceName).replace("'", "''") + "'";
		
		String stateStr = dao.getJdbcTemplate().queryForObject(
				sql, String.class);

		// Null or empty state text adds no result; otherwise any state not starting with Running
		// meets the alert condition.
		if (StringUtils.hasText(stateStr)) {
			final boolean valueMet = !stateStr.startsWith("Running");
			BooleanAlertResultValue alertResultValue = new BooleanAlertResultValue(
					valueMet, "Service State: " + stateStr);
			this.addResultValue(alertResultValue);
		}
	}
}
