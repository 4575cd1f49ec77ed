/*
 * MariaDB digest service built on the shared queue. It dedupes SQL maps over a last-seen window
 * and exposes the DAO's insert stats to the poller. It resets those stats when monitoring starts
 * and flushes queued digests in the background when monitoring stops.
 */
package com.zaltadex.idc.database.service.digest;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.database.domain.MySQLDigestInsertStats;
import com.zaltadex.idc.database.events.DatabaseMonitorStateEvent;

public class MariaDBDigestServiceImpl extends AbstractDigestService
{

    /**
     * 48 * 60 * 60 * 1000 = 172800000, which fits in int arithmetic.
     */
    private long lastSeenMillis = 48 * 60 * 60 * 1000; // default to last seen milliseconds of 48 hours

    public MariaDBDigestServiceImpl()
    {
    }

    public void setLastSeenHours(int lastSeenHours)
    {
        // Long literals keep the product from overflowing int; 24 hours gives 86400000.
        this.lastSeenMillis = (lastSeenHours * 60L * 60L * 1000L);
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
        if(event.isStarted())
        {
            MySQLDigestInsertStats mySQLDigestInsertStats = sqlHashDao.getMySQLDigestInsertStats();
            // The DAO may have no stats object, in which case there is nothing to reset.
            if(mySQLDigestInsertStats != null)
            {
                mySQLDigestInsertStats.reset();
            }
        }
        else if(event.isStopped())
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
