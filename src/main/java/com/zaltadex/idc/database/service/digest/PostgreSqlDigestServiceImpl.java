/*
 * PostgreSQL digest service that flushes its queue when monitoring stops. It dedupes the SQL map
 * over a look-back window, or, on a single run after the post-change flag is set, with a since
 * value of 0.
 */
package com.zaltadex.idc.database.service.digest;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.database.events.DatabaseMonitorStateEvent;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

/**
 * Digest service for PostgreSQL.
 */
public class PostgreSqlDigestServiceImpl extends AbstractDigestService
{
    private IgniteParameterService parameterService;

    /**
     * The default is 48 hours (48 × 3600000 ms).
     */
    private long lastSeenMillis = 172800000L;

    public IgniteParameterService getParameterService()
    {
        return parameterService;
    }

    public void setParameterService(IgniteParameterService parameterService)
    {
        this.parameterService = parameterService;
    }

    public void setLastSeenHours(long lastSeenHours)
    {
        this.lastSeenMillis = (lastSeenHours * 3600000L);
    }

    @Override
    protected TimingEvent getDigestPersistPwait()
    {
        return TimingEvent.POSTGRESQL_DIGEST_PERSIST_PWAIT;
    }

    @Override
    public void onApplicationEvent(DatabaseMonitorStateEvent event)
    {
        // Only stop events act here; start events are ignored, unlike the MySQL service, which
        // resets its insert stats on start.
        if (event.isStopped())
            flushQueueThreaded();
    }

    @Override
    public int dedupeSqlMap()
    {
        long dedupeSince;

        // The flag makes this a one-time run. It is cleared right after being read, so the next
        // call falls back to lastSeenMillis.
        if (parameterService.getDatabaseParameterValue(databaseId, Parameter.POSTGRESQL_SHOULD_RUN_POST_CHANGE_DEDUPLICATION).getBoolean())
        {
            dedupeSince = 0L;

            // Flag the database to avoid running the dedupe again
            parameterService.updateDatabaseParameterValue(databaseId, Parameter.POSTGRESQL_SHOULD_RUN_POST_CHANGE_DEDUPLICATION, ParameterValue.FALSE_VALUE);
        }
        else
        {
            dedupeSince = lastSeenMillis;
        }

        return sqlHashDao.dedupeSqlMap(dedupeSince);
    }
}
