/*
 * Scans the current SQL Server error log for entries from the last alert interval that match
 * configured search strings, and reports them as one Boolean result. runAlert first calls
 * validateErrorLogFile, which reads the log size via xp_enumerrorlogs and aborts when the current
 * log is missing or too large. It then builds the xp_readerrorlog arguments with
 * getReadCallProcArgs and reads matching rows through one shared row handler. The handler fills a
 * line list and a counter, which runAlert turns into a size-capped message.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.exceptions.AlertExecutionException;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;
import com.zaltadex.iwc.utils.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

public class SqlServerErrorLogAlert extends AbstractAlertTask
{
    /**
     * Used only by validateErrorLogFile to list the log files and their sizes.
     */
    private static final String SIZE_PROC_CALL = "exec master..xp_enumerrorlogs";

    @Override
    public AlertResultType getResultType()
    {
        return AlertResultType.BOOLEAN;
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

        // Validation runs before any read, so a missing or oversized log aborts with
        // AlertExecutionException before any result is added.
        validateErrorLogFile(alertDao);

        Object[] args = getReadCallProcArgs();
        List<String> errorLogLines = new ArrayList<String>();
        // A MutableInt is used because the anonymous handler cannot reassign a local. It counts
        // every row, including those past the 99 kept lines, so the reported total can exceed the
        // lines shown.
        final MutableInt numEntries = new MutableInt();

        try
        {
            // In order to capture only entries from the last monitoring period, our plan is to compute a DateTime
            // range, which is passed as "start"/"end" parameter to xp_readerrorlog, where "end" is now and "start"
            // is based on the alert's scheduling interval (e.g. 3 minutes into the past).
            //
            RowCallbackHandler rch = new RowCallbackHandler()
            {
                @Override
                public void processRow(ResultSet rs) throws SQLException
                {
                    numEntries.increment();

                    // Only keep the first 99 lines
                    if (numEntries.intValue() < 100)
                    {
                        String text = rs.getString("Text");

                        if (text != null)
                        {
                            if (text.length() > 100)
                            {
                                // For example, a 250-character message becomes its first 98
                                // characters plus "...".
                                text = text.substring(0, 98) + "...";
                            }
                        }
						else
                        {
                            text = "";
                        }

                        // Each kept entry becomes "LogDate ProcessInfo: text", the unit later
                        // packed into the result message.
                        errorLogLines.add(rs.getString("LogDate") + " " + rs.getString("ProcessInfo") + ": " + text);
                    }
                }
            };

            // Without the Microsoft driver, the arguments are embedded as literals in the SQL
            // text; with it, they are bound as parameters. Both paths set the start time
            // getAlertFrequency minutes before GETDATE(), e.g. 3 gives a 3-minute window ending
            // now.
            if (!JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(getDatabase().getJdbcDriverClassName())) {
                // A null second search string is written as the empty literal N''.
                Object filterTxtArg = args[3] == null ? "" : args[3];
                // Search strings are embedded as N'...' literals, so single quotes are doubled
                final String qry = "DECLARE @endTime DateTime\n"
                        + "DECLARE @startTime DateTime\n"
                        + "SET @endTime = GETDATE()\n"
                        + "SET @startTime = DATEADD(minute, - "+ getAlertFrequency()
                        + ", @endTime)\n"
                        + "exec master..xp_readerrorlog " + args[0] + ", " + args[1] + ", N'" + String.valueOf(args[2]).replace("'", "''") + "',N'" + String.valueOf(filterTxtArg).replace("'", "''") + "', @startTime, @endTime, 'desc'";
                alertDao.getJdbcTemplate().query(qry, rch);
            } else {
                try (final Connection connection = alertDao.getJdbcTemplate().getDataSource()
                        .getConnection()) {
                    try (final PreparedStatement statement = connection.prepareStatement("DECLARE @endTime DateTime\n"
                            + "DECLARE @startTime DateTime\n"
                            + "SET @endTime = GETDATE()\n"
                            + "SET @startTime = DATEADD(minute, - "
                            + getAlertFrequency()
                            + ", @endTime)\n"
                            + "exec master..xp_readerrorlog ?, ?, ?, ?,@startTime ,@endTime ,'desc'")
                    ) {
                        // The casts follow the positional order from getReadCallProcArgs: two
                        // Integers, then two Strings, where args[3] may be null.
                        statement.setInt(1, (int) args[0]);
                        statement.setInt(2, (int) args[1]);
                        statement.setNString(3, (String) args[2]);
                        statement.setNString(4, (String) args[3]);
                        // Only the first result set is read, and its rows go to the same handler,
                        // so both paths fill the same list and counter.
                        if (statement.execute()) {
                            final ResultSet rs = statement.getResultSet();
                            while (rs.next()) {
                                rch.processRow(rs);
                            }
                        }
                    }

                }
            }
        }
        catch (DataAccessException ex)
        {
            // An SQLException with SQLState 24000 is tolerated; the entries read so far are reported.
            //
            if (ex.getCause() != null && ex.getCause() instanceof SQLException && "24000".equals(((SQLException) ex.getCause()).getSQLState()))
            {
                // Ignored
            }
            // Any other error is re-thrown.
            else
            {
                throw ex;
            }
        }

        // A zero count means neither path returned a row in the time window.
        if (numEntries.intValue() != 0)
        {
            int numEntriesFound = numEntries.intValue();
            StringBuilder results = new StringBuilder();
            int numEntriesDisplayed = 0;

            for (String str : errorLogLines)
            {
                // Lines are appended until the next one would push the text to 3900 characters.
                // For example, with 3850 characters already built, a 60-character line stops the
                // loop, and no later line is added even if it is shorter.
                if (results.length() + str.length() >= 3900)
                {
                    break;
                }

                numEntriesDisplayed++;
                results.append('\n').append(str);
            }

            String prefix;

            // For example, 150 rows found with 99 kept and all of them fitting gives "150 entries
            // were found (99 displayed)."
            if (numEntriesDisplayed < numEntriesFound)
            {
                prefix = numEntriesFound + " entries were found (" + numEntriesDisplayed + " displayed).";
            }
            else
            {
                prefix = numEntriesFound + " entries were found.";
            }

            addResultValue(new BooleanAlertResultValue(true, prefix + results.toString()));
        }
        else
        {
            addResultValue(new BooleanAlertResultValue(false, "No entries were found in the current error log file that matched the search criteria."));
        }
    }

    /**
     * Returns the arguments positionally as log file number, log type, SEARCHSTRING1 and
     * SEARCHSTRING2. The first search string is passed exactly as the parameter map holds it.
     */
    private Object[] getReadCallProcArgs()
    {
        Map<String, String> alertParams = getAlertParameterMap();

        // 0 = current error log file
        int logFileNumber = 0;

        // Values are 1=Error Log, 2=SQL Server Agent log
        int logType = 1;

        // An empty optional search string is passed as null.
        //
        String string2 = alertParams.get("SEARCHSTRING2");

        if (StringUtils.isEmpty(string2))
        {
            string2 = null;
        }

        return new Object[] { logFileNumber, logType, alertParams.get("SEARCHSTRING1"), string2 };
    }

    private void validateErrorLogFile(AlertTaskDao alertDao) throws AlertExecutionException
    {
        // A one-element array lets the lambda store the size. It stays null when no row has
        // archive number 0, which triggers the exception below.
        final Integer[] sizeCheckArr = new Integer[1];

        alertDao.getJdbcTemplate().query(SIZE_PROC_CALL, (RowCallbackHandler) rs -> {
            int archiveNumber = rs.getInt(1);

            if (archiveNumber == 0) {
                // Size of the current log file, in bytes
                sizeCheckArr[0] = rs.getInt(3);
            }
        });

        if (sizeCheckArr[0] == null)
        {
            throw new AlertExecutionException("No current error log file was found.");
        }

        // Max file size alert parameter is in MB's
        double defaultMaxFileSize = 200.00;
        double maxFileSize;

        // A missing or unparsable MAXFILESIZE falls back to 200 MB.
        String maxFileSizeParam = getAlertParameterMap().get("MAXFILESIZE");

        if (maxFileSizeParam != null)
        {
            try
            {
                maxFileSize = Double.parseDouble(maxFileSizeParam);
            }
            catch(Exception ex)
            {
                // Do nothing, fall back to default max file size
                maxFileSize = defaultMaxFileSize;
            }
        }
        else
        {
            maxFileSize = defaultMaxFileSize;
        }

        // Bytes are converted to MB by dividing by 1024 twice, e.g. 314572800 bytes gives 300 MB,
        // which exceeds the 200 MB default and throws. A size exactly equal to the limit passes.
        double fileSizeMbs = ((double) sizeCheckArr[0]) / 1024 / 1024;

        if (fileSizeMbs > maxFileSize)
        {
            throw new AlertExecutionException("Error log file is larger than maximum size (" + NumberUtils.formatNumber(maxFileSize) + "MB) allowed for alert execution.");
        }
    }
}
