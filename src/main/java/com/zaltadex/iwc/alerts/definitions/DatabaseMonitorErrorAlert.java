/*
 * Builds an alert from repository log entries: ERROR and WARN messages written by the
 * DatabaseMonitor module for this database after the last execution. It hands the filter clause,
 * its bind arguments and their SQL types to RepositoryLogAlertTask through overrides.
 * getResultMessage turns the matching entries into the alert text.
 */
package com.zaltadex.iwc.alerts.definitions;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DatabaseMonitorErrorAlert extends RepositoryLogAlertTask
{
    private static final String FILTER_CLAUSE = 
        "where PRIORITY in ('ERROR','WARN') and MODULE='DatabaseMonitor' and CONTEXT=? and LOG_DATE>?";
    
    /**
     * Aligned with the two placeholders and with getArguments: CONTEXT is bound as VARCHAR and
     * LOG_DATE as TIMESTAMP.
     */
    private static final int[] SQL_TYPES = new int[]
    {
        Types.VARCHAR, Types.TIMESTAMP
    };
    
    @Override
    public boolean isAllowedToRunDefault()
    {
        // Returns true without looking at monitor status or blackout periods.
        return true;
    }

    @Override
    protected String getFilterSql()
    {
        return FILTER_CLAUSE;
    }
    
    @Override
    protected Object[] getArguments(final long lastExecutionTime)
    {
        Calendar lastExecutionDate = new GregorianCalendar();
        lastExecutionDate.setTimeInMillis(lastExecutionTime);
        
        // The order matches the ? placeholders, and the time is wrapped in a Calendar for the
        // TIMESTAMP parameter.
        return new Object[] { getDatabaseName(), lastExecutionDate };
    }
    
    @Override
    protected int[] getSqlTypes()
    {
        return SQL_TYPES;
    }
    
    @Override
    protected String getResultMessage(List<RepositoryLogEntry> newEntries, long lastExecutionTime, long currentExecutionTime)
    {
        final StringBuilder builder = new StringBuilder();
        
        builder.append("The following errors occurred while monitoring database instance [");
        builder.append(getDatabase().getName()).append("] between ");
        builder.append(getShortDateFormat().format(new Date(lastExecutionTime))).append(" and ");
        builder.append(getShortDateFormat().format(new Date(currentExecutionTime))).append(":");
        
        // Each entry starts after a blank line, with its long-format timestamp on one line and its
        // message below.
        for (int i = 0; i < newEntries.size(); i++)
        {
            final RepositoryLogEntry entry = newEntries.get(i);
            
            builder.append("\n\n");
            builder.append(getLongDateFormat().format(new Date(entry.getTimestamp()))).append("\n");
            builder.append(entry.getMessage());
        }
        
        return builder.toString();
    }
}
