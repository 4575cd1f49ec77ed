package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Alert for SQL Server jobs that are performed under the SQL Server Agent.
 * Reports failed job steps whose end time falls within the last scheduling
 * interval of the alert task, one result per failed step.
 *
 */
public class SqlServerJobFailureAlert extends AbstractAlertTask
{
    // We exclude any step_id = 0 because these are Job "outcome" rows that report Job failure,
    // which would result in the Job name appearing twice in the alert results.
    private static final String SQL = "select LEFT(t2.name + ': ' + convert(varchar,t1.step_id) + ': ' + t1.step_name + ': ' + t1.message, 425) job_desc " + 
            "FROM msdb..sysjobhistory t1 with (NOLOCK) JOIN msdb..sysjobs t2 with (NOLOCK) ON t1.job_id = t2.job_id " + 
            "WHERE t1.run_status = 0 AND t1.step_id != 0 AND DATEADD(SECOND,(run_duration/10000*3600 + (run_duration/100)%100*60 + run_duration%100) " +
            "+ (run_time/10000*3600 + (run_time/100)%100*60 + run_time%100),CAST(STR(run_date, 8, 0) AS DATETIME)) >= dateadd (n,-?,current_timestamp)";

    /**
     * Run end time is run_date plus run_time plus run_duration, with both stored as HHMMSS
     * integers; for example, 13502 is 1h 35m 2s, or 5702 seconds.
     */
    @Override
    public AlertResultType getResultType()
    {
        return AlertResultType.BOOLEAN;
    }

    @Override
    public boolean containsMultipleResults()
    {
        return true;
    }

    @Override
    public String getNoResultsReturnedMessage()
    {
        return "No job failures were found.";
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType)
    {
        return databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLMI;
    }

    @Override
    protected void runAlert() throws Exception
    {
        AlertTaskDao alertDao = getAlertDao(getDatabaseDataSource());

        // The alert frequency fills the minute offset, so only failures ending within that many
        // minutes are reported.
        String[] args = {String.valueOf(getAlertFrequency())};
        int[] argTypes = {Types.NUMERIC};

        List<String> results = alertDao.getJdbcTemplate().query(SQL,args, argTypes, new RowMapper<String>()
        {
            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException
            {
                return rs.getString(1);
            }
        });

        for (String result : results)
        {
            // Each failed step becomes its own true result, keyed by its description of up to 425
            // characters.
            BooleanAlertResultValue resultValue = new BooleanAlertResultValue(true);
            addResultValue(result, resultValue);
        }
    }
}
