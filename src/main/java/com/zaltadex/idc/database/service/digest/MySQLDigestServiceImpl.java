/*
 * MySQL digest service that dedupes the SQL map over a configurable look-back window. It resets
 * insert stats when monitoring starts and flushes its queue when monitoring stops.
 */
package com.zaltadex.idc.database.service.digest;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.database.domain.MySQLDigestInsertStats;
import com.zaltadex.idc.database.events.DatabaseMonitorStateEvent;

public class MySQLDigestServiceImpl extends AbstractDigestService
{
    /**
     * The default is 48 hours in milliseconds (48 × 3600000); setLastSeenHours replaces it.
     */
    private long lastSeenMillis = 172800000L;

    public void setLastSeenHours(int lastSeenHours)
    {
        this.lastSeenMillis = (lastSeenHours * 3600000L);
    }

    @Override
    public int dedupeSqlMap()
    {
        return sqlHashDao.dedupeSqlMap(lastSeenMillis);
    }

    public MySQLDigestInsertStats getMySQLDigestInsertStats()
    {
        return sqlHashDao.getMySQLDigestInsertStats();
    }

    @Override
    public void onApplicationEvent(DatabaseMonitorStateEvent event)
    {
        if (event.isStarted())
        {
            MySQLDigestInsertStats insertStats = sqlHashDao.getMySQLDigestInsertStats();
            // The insert stats may be null, so the reset is guarded. A start event zeroes the
            // counts that the poll service's adaptive interval reads.
            if (insertStats != null)
            {
                insertStats.reset();
            }
        }
        else if (event.isStopped())
        {
            flushQueueThreaded();
        }
    }

    @Override
    protected TimingEvent getDigestPersistPwait()
    {
        return TimingEvent.MYSQL_DIGEST_PERSIST_PWAIT;
    }
}
