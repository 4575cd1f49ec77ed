/*
 * Polls MySQL statement history from performance_schema and hands each row's digest and text to
 * the fingerprint service for normalization and queuing, and also works out how long to wait
 * before the next poll. doDigestPoll first skips any run that falls inside a blackout window
 * around the computed collection time. It then checks a cached verdict on whether the needed
 * performance_schema state and consumers are enabled, and only then queries up to the configured
 * row limit. The cached verdict lives in isSupported, which init resets and which expires after
 * the performance schema service's recheck interval. getAdaptiveDigestPollIntervalMillis reads
 * insert statistics from the digest service to switch between the configured interval and a slower
 * one.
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

public class MySQLDigestPollService extends ServiceSupport
{
    /** Milliseconds around the Stats Poll within which no digest poll is run */
    private long blackoutWindow = 90 * 1000L;
    /**
     * Defaults to one hour in milliseconds. Once this long passes with no digest insert, or when
     * the configured interval is at least this long, the poll uses this slow interval.
     * setSlowInsertTimeIntervalSeconds replaces it, converting from seconds.
     */
    private long slowInsertTimeInterval = 60 * 60 * 1000L;
    /**
     * While polling slowly, the running insert count must reach this value to return to the
     * configured interval. With the default of 100, 99 inserts keep the poll slow.
     */
    private short slowInsertThreshold = 100;

    private PerformanceSchemaService performanceSchemaService;
    private DatabaseFingerprintService mySqlFingerprintService;
    private MySQLDigestServiceImpl digestService;

    /**
     * Caches the feature-check result together with its expiry. Null means not yet checked, and
     * hasChange also treats null as a change, so the first verdict is always logged.
     */
    private ExpiringObject<Boolean> isSupported;

    /**
     * @param performanceSchemaService the performanceSchemaService to set
     */
    public void setPerformanceSchemaService(PerformanceSchemaService performanceSchemaService)
    {
        this.performanceSchemaService = performanceSchemaService;
    }

    /**
     * @param digestService the digestService to set
     */
    public void setDigestService(MySQLDigestServiceImpl digestService)
    {
        this.digestService = digestService;
    }

    public void setSlowInsertTimeIntervalSeconds(long slowInsertTimeIntervalSeconds)
    {
        // Stored in milliseconds, so 7200 seconds becomes 7200000.
        this.slowInsertTimeInterval = slowInsertTimeIntervalSeconds * 1000L;
    }

    public void setSlowInsertThreshold(short slowInsertThreshold)
    {
        this.slowInsertThreshold = slowInsertThreshold;
    }

    /**
     * @param blackoutWindowSeconds the blackoutWindowSeconds to set
     */
    public void setBlackoutWindow(int blackoutWindowSeconds)
    {
        // The 1000L multiply widens the int seconds to long, so 90 gives 90000 ms and large values
        // don't overflow int arithmetic.
        this.blackoutWindow = blackoutWindowSeconds * 1000L;
    }

    /**
     * @param mySqlFingerprintService the MySqlFingerprintService to set
     */
    public void setMySqlFingerprintService(DatabaseFingerprintService mySqlFingerprintService)
    {
        this.mySqlFingerprintService = mySqlFingerprintService;
    }

    @Override
    public void init() throws Exception
    {
        super.init();
        // Clearing the cached verdict forces the next poll to re-read performance_schema and makes
        // that first result get logged.
        isSupported = null;
    }

    public void doDigestPoll()
    {
        // The blackout check runs before the feature check, so polls skipped here never touch
        // performance_schema.
        if (isInBlackout())
        {
            logger.trace("Not running scheduled MySQLDigestPollService job because it is too close to the Stats Poll.");
            return;
        }

        if (requiredFeaturesEnabled())
        {
            // The row limit is read per poll from the database parameter, so a changed limit takes
            // effect on the next run.
            int rowLimit = getQueryRowLimit();

            // This line does the query
            long t1 = TimingService.getStartTime();
            List<MySQLStatementHistory> rs = performanceSchemaService.getSqlStatementHistory(rowLimit);
            // Records the elapsed query time and the returned row count against this monitored
            // database.
            TimingService.end(TimingEvent.MYSQL_STATEMENT_HISTORY_QUERY, t1, getMonitoredDatabaseProperties().getId(), rs.size());

            long t2 = TimingService.getStartTime();
            for (MySQLStatementHistory history : rs)
            {
                // The third argument is null, so normalizeAndSave skips its md5 cache lookup and
                // put and normalizes every statement text. The digest is queued only when it is
                // non-null.
                mySqlFingerprintService.normalizeAndSave(history.getStatementDigest(), history.getStatementSql(), null);
            }
            TimingService.end(TimingEvent.MYSQL_STATEMENT_HISTORY_PROCESS, t2, getMonitoredDatabaseProperties().getId(), rs.size());

            logger.trace("Digest Poll rows processed: {}", rs.size());
        }
    }

    /**
     * @return true if we are too close to process the poll.
     */
    protected boolean isInBlackout()
    {
        boolean rv = false;

        ZonedDateTime now = getNow();
        // The time returned by DateTimeUtils.roundToMinute(now, 10) is treated as the collection
        // time the window is centred on.
        ZonedDateTime latestCollectionTime = DateTimeUtils.roundToMinute(now, 10);
        long nowLong = now.toInstant().toEpochMilli();
        long beginBlackoutTime = latestCollectionTime.toInstant().toEpochMilli() - blackoutWindow;
        long endBlackoutTime = latestCollectionTime.toInstant().toEpochMilli() + blackoutWindow;

        // Both bounds are exclusive. With the default 90000 ms window and a collection time T, a
        // poll at T minus 89 s is blocked, while one at exactly T minus 90 s runs.
        if (nowLong > beginBlackoutTime && nowLong < endBlackoutTime)
        {
            rv = true;
        }

        return rv;
    }

    /**
     * Try to read specific performance_schema values if not found or expired
     *
     * @return <code>true</code> if all the required mysql features are enabled
     */
    private boolean requiredFeaturesEnabled()
    {
        // The feature check repeats only when there is no cached verdict or it has expired;
        // otherwise the cached boolean is returned without querying.
        if (isSupported == null || isSupported.isExpired())
        {
            boolean enabled = requiredFeaturesEnabledImpl();
            // Impl runs while isSupported still holds the previous verdict, so its hasChange calls
            // compare against the old value. Replacing the cache only afterward is what limits
            // logging to transitions.
            isSupported = new ExpiringObject<>(enabled, performanceSchemaService.getRecheckInterval());
        }
        return isSupported.getValue();
    }

    /**
     * Try to read specific performance_schema values
     *
     * @return <code>true</code> if all the required mysql features are enabled
     */
    private boolean requiredFeaturesEnabledImpl()
    {
        // Verify that the MySQL Digest Poll has all required features enabled.
        if (performanceSchemaService.getPerformanceSchemaState(getMonitoredDatabaseProperties().getId()) == PerformanceSchemaState.ENABLED)
        {
            // The checks run in order: performance_schema state, then the statements_digest
            // consumer, then events_statements_history_long. They stop at the first one that is
            // not ENABLED, and that consumer is the one named in the log.
            PerformanceSchemaConsumerState state = performanceSchemaService.isConsumerStatementsDigestEnabled();
            if (state == PerformanceSchemaConsumerState.ENABLED)
            {
                state = performanceSchemaService.isEventsStatementsHistoryLongEnabled();
                if (state == PerformanceSchemaConsumerState.ENABLED)
                {
                    // Logged only when the previous verdict was false or absent.
                    if (hasChange(true))
                    {
                        logger.debug("MySQL Digest Poll is enabled.");
                    }
                    return true;
                }

                logConsumerDisabled("events_statements_history_long", state);
            }
            else
            {
                logConsumerDisabled("statements_digest", state);
            }
        }
        else if (hasChange(false))
        {
            logger.debug("MySQL Digest Poll is disabled, performance_schema, global_instrumentation and thread_instrumentation are not enabled or not readable.");
        }

        // something is not enabled
        return false;
    }

    /**
     * Utility method to avoid spamming the logs
     *
     * @param enabled the current state
     * @return <code>true</code> if this state is different than last time
     */
    private boolean hasChange(boolean enabled)
    {
        // Returns true when nothing is cached yet or when the cached boolean differs from the
        // given state. For example, cached true with enabled false gives true.
        return isSupported == null || isSupported.getValue() != enabled;
    }

    /**
     * Utility method to emit less log spam
     *
     * @param configName the name of the consumer that is not enabled
     * @param state the state read for that consumer
     */
    private void logConsumerDisabled(String configName, PerformanceSchemaConsumerState state)
    {
        // Callers reach here only with a state other than ENABLED, so this passes false and logs
        // only when the prior verdict was true or absent.
        if (hasChange(PerformanceSchemaConsumerState.ENABLED == state))
        {
            StringBuilder message = new StringBuilder();
            message.append("MySQL Digest Poll is disabled: ").append(configName);
            if (PerformanceSchemaConsumerState.DISABLED == state)
            {
                message.append(" is not enabled.");
            }
            else if (PerformanceSchemaConsumerState.UNDETERMINED == state)
            {
                message.append(" state is not readable.");
            }
            else
            {
                // Any other consumer state is appended in its string form directly after the
                // consumer name.
                message.append(state);
            }

            logger.debug(message.toString());
        }
    }

    public boolean isDigestPollEnabled()
    {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                Parameter.MYSQL_OR_MARIADB_DIGEST_POLL_ENABLED).getBoolean();
    }

    public int getQueryRowLimit()
    {
        return parameterService.getDatabaseParameterValue(
                getMonitoredDatabaseProperties().getId(),
                Parameter.MYSQL_OR_MARIADB_DIGEST_POLL_LIMIT).getInteger();
    }

    public long getDigestPollIntervalMillis()
    {
        int digestPollIntervalSeconds = parameterService.getDatabaseParameterValue(
                getMonitoredDatabaseProperties().getId(),
                Parameter.MYSQL_OR_MARIADB_DIGEST_POLL_INTERVAL).getInteger();
        // Converts seconds to milliseconds with a long multiply, so 300 becomes 300000.
        return digestPollIntervalSeconds * 1000L;
    }

    public long getAdaptiveDigestPollIntervalMillis(long nextIntervalMillis)
    {
        long digestPollIntervalMillis = getDigestPollIntervalMillis();

        // When the configured interval already reaches the slow interval there is nothing to slow
        // down to. It is returned without reading the insert stats or resetting them.
        if (digestPollIntervalMillis >= slowInsertTimeInterval)
        {
            logger.trace("The scheduled interval is greater than or equal to slow schedule, using scheduled interval of {} seconds.",
                    (digestPollIntervalMillis / 1000L));
            return digestPollIntervalMillis;
        }

        // Everything below reads these stats, and the running insert count is zeroed before
        // returning.
        MySQLDigestInsertStats insertStats = digestService.getMySQLDigestInsertStats();

        // With default settings, an hour without any insert forces the slow interval whatever the
        // current mode.
        if (System.currentTimeMillis() - insertStats.getLastInsertTime() > slowInsertTimeInterval)
        {
            nextIntervalMillis = slowInsertTimeInterval;
            logger.trace("Its been over {} seconds since something was added, nextInterval = {} seconds - {}",
                    (slowInsertTimeInterval / 1000L), nextIntervalMillis / 1000L, insertStats);
        }
        else if (nextIntervalMillis == slowInsertTimeInterval)
        {
            // A passed interval equal to the slow interval means the poll is currently slow. It
            // stays slow until at least slowInsertThreshold inserts have accumulated since the
            // last reset. Example with defaults: configured 300000 ms, last insert ten minutes
            // ago, passed 3600000, count 40 gives 3600000, while count 150 gives 300000.
            if (insertStats.getRunningInsertCount() < slowInsertThreshold)
            {
                nextIntervalMillis = slowInsertTimeInterval;
                logger.trace("Running slow, little data added, nextInterval = {} seconds - {}",
                        nextIntervalMillis / 1000L, insertStats);
            }
            else
            {
                nextIntervalMillis = digestPollIntervalMillis;
                logger.trace("Running slow, {} or more rows added, nextInterval = {} seconds - {}",
                        slowInsertThreshold, nextIntervalMillis / 1000L, insertStats);
            }
        }
        else
        {
            // Any other passed interval, with a recent insert, runs on the configured interval.
            nextIntervalMillis = digestPollIntervalMillis;
            logger.trace("Running scheduled, nextInterval = {} seconds - {}",
                    nextIntervalMillis / 1000L, insertStats);
        }

        // Reset insert count for next interval
        insertStats.setRunningInsertCount(0);

        // The running count was zeroed just before this, so the next call's threshold test counts
        // only inserts made since this call.
        return nextIntervalMillis;
    }

    protected ZonedDateTime getNow()
    {
        // Protected, so a subclass can supply a fixed time to isInBlackout.
        return ZonedDateTime.now();
    }
}
