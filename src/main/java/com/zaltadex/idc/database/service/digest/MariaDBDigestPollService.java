/*
 * Periodically reads MariaDB statement history from performance_schema and passes each statement's
 * digest and SQL text to the fingerprint service, which normalizes and queues them. doDigestPoll
 * skips any run that falls within blackoutWindow of a 10-minute mark. It polls only when
 * performance_schema and both required consumers are enabled, a check that is cached in an
 * ExpiringObject for the performance schema service's recheck interval and reset by init.
 * getAdaptiveDigestPollIntervalMillis picks the next delay from the digest service's insert stats,
 * stretching it to slowInsertTimeInterval when little or nothing was inserted.
 */
package com.zaltadex.idc.database.service.digest;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.MySQLDigestInsertStats;
import com.zaltadex.idc.database.domain.MySQLStatementHistory;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaConsumerState;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ExpiringObject;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

import java.time.ZonedDateTime;
import java.util.List;

public class MariaDBDigestPollService extends ServiceSupport
{
    /**
     * Rows inserted during a slow interval below which polling stays slow.
     */
    private short slowInsertThreshold = 100;
    /**
     * Milliseconds on each side of a 10-minute mark; the default 90000 is 90 seconds.
     */
    private long blackoutWindow = 90000;
    /**
     * Milliseconds of the slow polling interval; the default 3600000 is one hour.
     */
    private long slowInsertTimeInterval = 3600000;
    /**
     * Null means support has not been checked yet, which forces a fresh check on the next poll.
     */
    private ExpiringObject<Boolean> isSupported;
    private PerformanceSchemaService performanceSchemaService;
    private DatabaseFingerprintService databaseFingerprintService;
    private MariaDBDigestServiceImpl digestService;

    public MariaDBDigestPollService()
    {
    }

    public void setDatabaseFingerprintService(DatabaseFingerprintService databaseFingerprintService)
    {
        this.databaseFingerprintService = databaseFingerprintService;
    }

    public void setPerformanceSchemaService(PerformanceSchemaService performanceSchemaService)
    {
        this.performanceSchemaService = performanceSchemaService;
    }

    public void setDigestService(MariaDBDigestServiceImpl digestService)
    {
        this.digestService = digestService;
    }

    public void setSlowInsertTimeIntervalSeconds(long seconds)
    {
        // Converts to milliseconds, so 600 seconds becomes 600000.
        slowInsertTimeInterval = seconds * 1000;
    }

    public void setSlowInsertThreshold(short slowInsertThreshold)
    {
        this.slowInsertThreshold = slowInsertThreshold;
    }

    public void setBlackoutWindow(int seconds)
    {
        // The long literal keeps the multiplication in long arithmetic.
        blackoutWindow = seconds * 1000L;
    }

    @Override
    public void init() throws Exception
    {
        super.init();
        // Clearing forces a fresh support check on the next poll, and hasChange then treats that
        // result as a change, so it is logged again.
        isSupported = null;
    }

    public void doDigestPoll()
    {
        if(isInBlackout())
        {
            logger.trace("Not running scheduled MariaDBDigestPollService job because it is too close to the Stats Poll.");
            return;
        }

        if(requiredFeaturesEnabled())
        {
            // Get Digest values from performance_schema.events_statements_history_long
            int rowLimit = getQueryRowLimit();
            long start = TimingService.getStartTime();
            // The row limit comes from the per-database digest poll limit parameter.
            List<MySQLStatementHistory> mySQLDigestEventsList = performanceSchemaService.getSqlStatementHistory(rowLimit);
            // Both timing events record the row count as their quantity.
            TimingService.end(TimingEvent.MYSQL_STATEMENT_HISTORY_QUERY, start, getMonitoredDatabaseProperties().getId(), mySQLDigestEventsList.size());

            long start1 = TimingService.getStartTime();
            // With a null md5 the fingerprint service also stores nothing in its md5 cache, so
            // every row is fingerprinted on every poll.
            for(MySQLStatementHistory mySQLStatementHistory : mySQLDigestEventsList)
            {
                // No md5 is passed, so the md5 cache lookup is skipped.
                databaseFingerprintService.normalizeAndSave(mySQLStatementHistory.getStatementDigest(), mySQLStatementHistory.getStatementSql(), null);
            }
            TimingService.end(TimingEvent.MYSQL_STATEMENT_HISTORY_PROCESS, start1, getMonitoredDatabaseProperties().getId(), mySQLDigestEventsList.size());

            logger.trace("Digest Poll rows processed: {}", mySQLDigestEventsList.size());
        }
    }

    /**
     * <p/>
     * Returns true if the Digest Poll Service should be skipped due to how close
     * it was to the Monitor Stats Poll. The blackout window is calculated by adding/subtracting
     * {@link #blackoutWindow}, in milliseconds, to the nearest 10 minute mark.
     * </p>
     *
     * @return true if the current time is inside the blackout window
     */
    protected boolean isInBlackout()
    {
        boolean result = false;
        ZonedDateTime now = getNow();
        ZonedDateTime roundedZonedDateTime = DateTimeUtils.roundToMinute(now, 10);

        long nowDate = now.toInstant().toEpochMilli();
        long windowFront = roundedZonedDateTime.toInstant().toEpochMilli() - blackoutWindow;
        long windowBack = roundedZonedDateTime.toInstant().toEpochMilli() + blackoutWindow;

        // With the default 90 seconds and a rounded mark of 12:10:00, the window runs from
        // 12:08:30 to 12:11:30 with both ends excluded; 12:09:00 is blacked out, but exactly
        // 12:11:30 is not.
        if(nowDate > windowFront && nowDate < windowBack)
        {
            result = true;
        }

        return result;
    }

    private boolean requiredFeaturesEnabled()
    {
        // The check is recomputed when nothing is cached or the cached value has expired, and the
        // cache is replaced only after the check returns.
        if(isSupported == null || isSupported.isExpired())
        {
            // Computed before the assignment below, so hasChange inside the check still compares
            // against the previous cached result.
            boolean newSupported = requiredFeaturesEnabledImpl();
            isSupported = new ExpiringObject<Boolean>(newSupported, performanceSchemaService.getRecheckInterval());
        }
        return isSupported.getValue();
    }

    private boolean requiredFeaturesEnabledImpl()
    {
        // Three gates in order: the performance_schema state, then the statements_digest consumer,
        // then events_statements_history_long; the first that is not enabled decides the log
        // message and returns false.
        if(performanceSchemaService.getPerformanceSchemaState(getMonitoredDatabaseProperties().getId()) == PerformanceSchemaState.ENABLED)
        {
            // statements_digest, events_statements_history_long
            PerformanceSchemaConsumerState statemnetsDigestConsumerEnabled = performanceSchemaService.isConsumerStatementsDigestEnabled();
            if(statemnetsDigestConsumerEnabled == PerformanceSchemaConsumerState.ENABLED)
            {
                PerformanceSchemaConsumerState eventsStatementsHistoryLongConsumerEnabled = performanceSchemaService.isEventsStatementsHistoryLongEnabled();
                if(eventsStatementsHistoryLongConsumerEnabled == PerformanceSchemaConsumerState.ENABLED)
                {
                    if(hasChange(true))
                    {
                        logger.debug("MariaDB Digest Poll is enabled.");
                    }
                    return true;
                }
                else
                {
                    logConsumerDisabled("events_statements_history_long", eventsStatementsHistoryLongConsumerEnabled);
                }
            }
            else
            {
                logConsumerDisabled("statements_digest", statemnetsDigestConsumerEnabled);
            }
        }
        else
        {
            if(hasChange(false))
            {
                logger.debug("MariaDB Digest Poll is disabled, performance_schema, global_instrumentation and thread_instrumentation are not enabled or not readable.");
            }
        }

        return false;
    }


    private boolean hasChange(boolean isEnabled)
    {

        // True when nothing is cached or the cached value differs, so enable and disable messages
        // are logged only on transitions.
        return (isSupported == null) || (isSupported.getValue() != isEnabled);
    }

    private void logConsumerDisabled(String name, PerformanceSchemaConsumerState state)
    {
        // Called only with states other than ENABLED, so this asks whether the previous result was
        // true or absent.
        if(hasChange(PerformanceSchemaConsumerState.ENABLED == state))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("MariaDB Digest Poll is disabled: ").append(name);
            if(PerformanceSchemaConsumerState.DISABLED == state)
            {
                sb.append(" is not enabled.");
            }
            else if(PerformanceSchemaConsumerState.UNDETERMINED == state)
            {
                sb.append(" state is not readable.");
            }
            else
            {
                // Any other state is appended with its string form, directly after the name and
                // without a separator.
                sb.append(state);
            }

            logger.debug(sb.toString());
        }
    }

    public boolean isDigestPollEnabled()
    {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.MYSQL_OR_MARIADB_DIGEST_POLL_ENABLED).getBoolean();
    }

    public int getQueryRowLimit()
    {
        return parameterService.getDatabaseParameterValue(getMonitoredDatabaseProperties().getId(), Parameter.MYSQL_OR_MARIADB_DIGEST_POLL_LIMIT).getInteger();
    }

    public long getDigestPollIntervalMillis()
    {
        // The parameter is in seconds; multiplying by 1000L gives milliseconds without int
        // overflow.
        return (parameterService.getDatabaseParameterValue(getMonitoredDatabaseProperties().getId(), Parameter.MYSQL_OR_MARIADB_DIGEST_POLL_INTERVAL).getInteger()*1000L);
    }

    /**
     * interval is the delay used last time; it equals slowInsertTimeInterval only when the poller
     * is currently running slow.
     */
    public long getAdaptiveDigestPollIntervalMillis(long interval)
    {
        // This is the default scheduled interval
        long scheduledInterval = getDigestPollIntervalMillis();
        // If the scheduled interval is >= slow insert interval, return the scheduled interval
        if(scheduledInterval >= slowInsertTimeInterval)
        {
            logger.trace("The scheduled interval is greater than or equal to slow schedule, using scheduled interval of {} seconds.", scheduledInterval / 1000);
            return scheduledInterval;
        }

        MySQLDigestInsertStats mySQLDigestPoller = digestService.getMySQLDigestInsertStats();
        long nextInterval;
        // With the default one-hour slow interval, a last insert two hours ago selects the slow
        // interval whatever the previous delay was.
        if((System.currentTimeMillis() - mySQLDigestPoller.getLastInsertTime()) > slowInsertTimeInterval)
        {
            nextInterval = slowInsertTimeInterval;
            logger.trace("Its been over {} seconds since something was added, nextInterval = {} seconds - {}", slowInsertTimeInterval/1000, nextInterval/1000, mySQLDigestPoller);
        }
        else
        {
            if(interval == slowInsertTimeInterval)
            {
                // While slow with the default threshold of 100, 40 inserted rows keep the slow
                // interval and 150 return polling to the scheduled interval.
                if(mySQLDigestPoller.getRunningInsertCount() < slowInsertThreshold)
                {
                    nextInterval = slowInsertTimeInterval;
                    logger.trace("Running slow, little data added, nextInterval = {} seconds - {}", nextInterval/1000, mySQLDigestPoller);
                }
                else
                {
                    nextInterval = scheduledInterval;
                    logger.trace("Running slow, {} or more rows added, nextInterval = {} seconds - {}", slowInsertThreshold, nextInterval/1000, mySQLDigestPoller);
                }
            }
            else
            {
                nextInterval = scheduledInterval;
                logger.trace("Running scheduled, nextInterval = {} seconds - {}", nextInterval/1000, mySQLDigestPoller);
            }
        }

        // Reset so that the next decision counts only the inserts made after this one.
        mySQLDigestPoller.setRunningInsertCount(0);

        return nextInterval;
    }

    protected ZonedDateTime getNow()
    { // For unit testing override purposes.
        return ZonedDateTime.now();
    }

}
