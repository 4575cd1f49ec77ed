/*
 * Finds SQL Server Agent jobs that are still running and have already run longer than their own
 * recent successful runs would suggest, with one true result per job. runAlert reads three
 * optional parameters through getParameterValue and binds them in order to the three placeholders
 * of the fixed SQL. A row callback then turns each returned job into a result keyed by job name
 * and id. Baselines come only from history inside the look-back window, and a job is considered
 * only if it has enough runs and a high enough average.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.util.StringUtils;

/**
 * This alert returns any currently running jobs that have exceeded the historical runtime average over a period
 * of time.  Jobs must have been executed the specified number of times to create an average runtime. Returns
 * jobs that have been running longer than the historical average plus two standard deviations
 */
public class SqlServerLongRunningJobsAlert extends AbstractAlertTask {
	/**
	 * Run time in history is an HHMMSS integer turned into seconds, e.g. 12345 gives 1*3600 +
	 * 23*60 + 45 = 5025. The threshold is the mean plus two population standard deviations, e.g. a
	 * mean of 80 s and a deviation of 20 s give 120 s, so a job active for 121 s is returned. Only
	 * activity rows from the newest agent session that have started but not stopped are compared.
	 */
	private static final String SQL =
            ";WITH JobHistData AS (SELECT job_id, date_executed=msdb.dbo.agent_datetime(run_date, run_time),"
                    + " secs_duration=run_duration/10000*3600 + run_duration%10000/100*60 +run_duration%100 "
                    + "FROM msdb.dbo.sysjobhistory with (NOLOCK) "
                    + "WHERE step_id=0 AND run_status=1 AND msdb.dbo.agent_datetime(run_date, run_time) >= "
                    + "DATEADD(DD,-?,GETDATE())) ," // number of days back to use Agent history for calculating
                    + "JobHistStats AS ( SELECT job_id, AvgDuration=avg(secs_duration*1.), "
                    + "AvgPlus2StDev=avg(secs_duration*1.)+2*stdevp(secs_duration) FROM JobHistData "
                    + "GROUP BY job_id HAVING count(*)>=? AND avg(secs_duration*1.)>=?) " // MIN EXECUTIONS, MIN_DURATION
                    + "SELECT JobID=jd.job_id, JobName=j.name, ExecutionDate=MAX(act.start_execution_date), "
                    + "HistoricalAvgDuration=AvgDuration, ThresholdDuration=AvgPlus2StDev FROM JobHistData jd with (NOLOCK) "
                    + "JOIN JobHistStats jhs with (NOLOCK) on jd.job_id=jhs.job_id "
                    + "JOIN msdb..sysjobs j with (NOLOCK) on jd.job_id=j.job_id "
                    + "JOIN msdb..sysjobactivity AS act with (NOLOCK) ON act.job_id = jd.job_id "
                    + "JOIN msdb..syssessions sess with (NOLOCK) on act.session_id=sess.session_id "
                    + "JOIN ( SELECT MAX(agent_start_date) AS max_agent_start_date "
                    + "FROM msdb..syssessions ) sess_max "
                    + "on sess.agent_start_date = sess_max.max_agent_start_date "
                    + "AND act.stop_execution_date IS NULL AND act.start_execution_date IS NOT NULL "
                    + "WHERE DATEDIFF(SS, act.start_execution_date, GETDATE()) > AvgPlus2StDev "
                    + "GROUP BY jd.job_id, j.name, AvgDuration, AvgPlus2StDev";

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

	@Override
	public boolean containsMultipleResults() {
		return true;
	}

	@Override
	public String getNoResultsReturnedMessage() {
		return "No abnormally long running jobs were detected.";
	}

	@Override
	public boolean supportsDatabaseType(DatabaseType type) {
		return type == DatabaseType.SQLSERVER ||
				type == DatabaseType.AZURESQLMI;
	}

	@Override
	protected void runAlert() throws Exception {
		Map<String, String> alertParameterMap = getAlertParameterMap();
		// Defaults and floors: 120 days back but at least 5, 5 runs but at least 1, and a 60
		// second average but at least 1.
		Integer baselineDays = getParameterValue(alertParameterMap, "BASELINE_DAYS", 120, 5);
		Integer minExecutions = getParameterValue(alertParameterMap, "MIN_EXECUTIONS", 5, 1);
		Integer minDuration = getParameterValue(alertParameterMap, "MIN_DURATION", 60, 1);

		// The order must match the placeholders: look-back days, minimum runs, then minimum
		// average duration.
		Object [] params = {baselineDays, minExecutions, minDuration};
		int[] theTypes = {
				java.sql.Types.INTEGER,
				java.sql.Types.INTEGER,
				java.sql.Types.INTEGER
		};
		final SimpleDateFormat df = DateFormatFactory.getLongDayTimeFormat();
		AlertTaskDao dao = getAlertDao(getDatabaseDataSource());
		
		// The handler runs once per returned row and adds one result per job.
		dao.getJdbcTemplate().query(SQL, params, theTypes, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Column 1 is the job id and column 2 its name, so the key reads the name followed
				// by the id in parentheses, which keeps same-named jobs apart.
				String jobName = rs.getString(2) + " (" + rs.getString(1) + ")";
				Date date = new Date(rs.getTimestamp(3).getTime());
				// getInt drops the fraction of the decimal threshold, e.g. 120.7 is shown as 120.
				int threshold = rs.getInt(5);
				String message = "Job Start Date: " + df.format(date) + ", Threshold: " + threshold + " seconds";
				BooleanAlertResultValue result = new BooleanAlertResultValue(true, message);
				addResultValue(jobName, result);				
			}
		});
	}
	
	/**
	 * Reads an integer parameter and falls back to the default when it is missing, blank or not a
	 * number, then raises the result to the floor; e.g. 'abc' with default 120 and floor 5 gives
	 * 120, and '2' gives 5.
	 */
	private Integer getParameterValue(Map<String, String> parameterMap, String parameterName, 
		int defaultValue, int minimumValue) {
		int retVal = defaultValue;
		String customVal = parameterMap.get(parameterName);
		if( StringUtils.hasText(customVal) ) {
			try {
				retVal = Integer.parseInt(customVal);
			} catch (NumberFormatException e) {
			}
		}
		return Math.max(retVal,minimumValue);
	}
}
