/*
 * Checks whether the monitored database accepts a connection and reports a boolean result, where
 * true means the connection failed. Failed attempts are counted in the repository through a
 * ConnectivityAlertDao. The alert fires only after the configured number of consecutive failures,
 * spaced by a minimum interval; earlier failures write the new count and abort the run. runAlert
 * stores the DAO in a field before calling the record helpers that use it. Subclasses can supply a
 * different DAO through getConnectivityAlertDaoInstance.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.definitions.dao.ConnectivityAlertDao;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;

public class DatabaseConnectivityAlert extends AbstractAlertTask
{
    /**
     * Assigned at the start of runAlert; the clear and write helpers depend on it being set first.
     */
    private ConnectivityAlertDao dao;

    @Override
    public AlertResultType getResultType()
    {
        return AlertResultType.BOOLEAN;
    }

    @Override
    public boolean isAllowedToRunDefault()
    {
        MonitorStatus monitorStatus = getDatabase().getMonitorStatus();
        // Because && binds tighter than ||, this returns false when the monitor is neither RUNNING
        // nor START_PENDING, or when the monitor is in a blackout. Only otherwise is the alert's
        // own blackout checked.
        if (monitorStatus != MonitorStatus.RUNNING && monitorStatus != MonitorStatus.START_PENDING ||
            getDatabase().getMonitorInBlackoutPeriod()) return false;
        else return alertIsNotInBlackoutPeriod();
    }

    @Override
    protected void runAlert() throws Exception
    {
        dao = getConnectivityAlertDaoInstance();
        
        // When the DAO reports STARTED, the connection is taken as good without connecting: the
        // failure count is reset and a false result is reported.
        if ("STARTED".equals(dao.getMonitorStatus()))
        {
            clearFailedConnectionRecord();
            addResultValue(new BooleanAlertResultValue(false));
            return;
        }
            
        // Element 0 is the stored count of consecutive failures; element 1 is the time of the last
        // failure in milliseconds, compared with System.currentTimeMillis below.
        long[] failedConnAttemptInfo = dao.getFailedConnectionAttemptInformation();
        final long failedConnectionAttempts = failedConnAttemptInfo[0];
        final long lastAttemptTime = failedConnAttemptInfo[1];

        try
        {
            if (failedConnectionAttempts > 0)
            {
                // Seconds are converted to milliseconds. With the last attempt at T and a minimum
                // of 60, any run before T + 60000 aborts.
                final long minimumTimeBetweenAttempts = dao.getMinimumTimeBetweenAttempts() * 1000;
                if (lastAttemptTime + minimumTimeBetweenAttempts > System.currentTimeMillis())
                {
                    // Too soon after the last attempt; try again later.
                    abortRun(null);
                    return;
                }
            }

            // Only the connection attempt matters and the returned data source is discarded; a
            // MonitoredDatabaseConnectionException from it leads to the failure handling below.
            getDatabaseDataSource();
            clearFailedConnectionRecord();
            addResultValue(new BooleanAlertResultValue(false));
        }
        catch (MonitoredDatabaseConnectionException e)
        {
            if (isTestRun())
            {
                // Test runs report the failure at once, with the exception text, and leave the
                // stored count untouched.
                addResultValue(new BooleanAlertResultValue(true, e.toString()));
                return;
            }
            else // Normal alert run
            {
                // With a maximum of 3, a stored count of 0 or 1 becomes 1 or 2, is written back,
                // and the run aborts. A stored count of 2 becomes 3, the record is cleared, and a
                // true result is reported.
                final long failedConnectionAttemptsForReal = failedConnectionAttempts + 1;
                if (failedConnectionAttemptsForReal >= dao.getMaximumNumberOfAttempts())
                {
                    clearFailedConnectionRecord();
                    logger.error("Alert execution failed.", e);
                    addResultValue(new BooleanAlertResultValue(true));
                }
                else
                {
                    writeFailedConnectionRecord(failedConnectionAttemptsForReal);
                    abortRun(null);
                }
            }
        }
    }
    
    protected ConnectivityAlertDao getConnectivityAlertDaoInstance()
    {
        return new ConnectivityAlertDao(getDatabaseAlert(), getRepositoryDataSource());
    }
    
    /**
     * Exceptions are logged as warnings and swallowed, so a repository problem does not change the
     * alert result.
     */
    protected void clearFailedConnectionRecord()
    {
        try
        {
            dao.clearFailedConnectionResult();
        }
        catch (Exception e)
        {
            logger.warn("Error clearing out failed connection attempts from CONDPRM [alertId={}, databaseId={}]: {}", 
                new Object[] { getAlertId(), getDatabase().getId(), e });
        }            
    }
    
    /**
     * As with clearing, a write failure is only logged, so the next run sees the old count.
     */
    protected void writeFailedConnectionRecord(long count)
    {
        try
        {
            dao.writeFailedConnectionResult(count);
        }
        catch (Exception e)
        {
            logger.warn("Error writing failed connection attempt to CONDPRM [alertId={}, databaseId={}]: {}", 
                new Object[] { getAlertId(), getDatabase().getId(), e });
        }
    }
}
