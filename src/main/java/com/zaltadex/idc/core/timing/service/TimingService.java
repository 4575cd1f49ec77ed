/*
 * Collects timings from the static end and count calls into a shared map of TimingStats, keyed by
 * activity text and database id, and periodically drains that map to the repository. Every
 * recording overload funnels into the seven-argument end, which builds a Timing, finds or creates
 * its TimingStats and adds to it. writeTimingStats swaps out the map under its lock, then inserts
 * the snapshot in batches. Each batch is tagged with the interval in seconds and the fire date.
 */
package com.zaltadex.idc.core.timing.service;

import com.zaltadex.idc.core.timing.dao.TimingDao;
import com.zaltadex.idc.core.timing.domain.Timing;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.domain.TimingStats;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.parameters.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TimingService extends ServiceSupport
{
private static final Integer DATABASE_ID_ZERO = 0;
private static final long ROW_COUNT_ZERO = 0;

/**
 * Static, so every service instance and every static caller share one map; all access to it goes
 * through synchronized blocks on the map itself.
 */
private static final HashMap<String, TimingStats> timingStatsMap = new HashMap<>();

public static boolean USE_NANO_TIMER;

static
{
	try
	{
		// parseBoolean yields true only for "true" in any letter case; the catch covers runtime
		// failures while reading the property, such as a SecurityException.
		USE_NANO_TIMER = Boolean.parseBoolean(System.getProperty("com.zaltadex.idc.core.timing.useNanoTimer", "false"));
	}
	catch (RuntimeException e)
	{
		USE_NANO_TIMER = false;
	}
}

private TimingDao timingDao;

private Long timingIntervalSecs;
private long timingIntervalMillis;

private ArrayList<TimingStats> timingStatsBatchList = new ArrayList<>();

@Override
public void init() throws Exception
{
	super.init();
	
	logger.trace("Timing service using nanoseconds timer: {}", USE_NANO_TIMER);
}

public void setTimingDao(TimingDao timingDao)
{
    this.timingDao = timingDao;
}

public void setTimingIntervalMillis(long timingIntervalMillis)
{
    // Seconds are recomputed only when the value changes, so 300000 gives 300; a first call with 0
    // matches the initial field and leaves timingIntervalSecs null.
    if (this.timingIntervalMillis != timingIntervalMillis)
    {
        this.timingIntervalSecs = timingIntervalMillis / 1000;
    }

    this.timingIntervalMillis = timingIntervalMillis;
}

public long getTimingIntervalMillis()
{
	return timingIntervalMillis;
}

public static long getStartTime()
{
	return getCurrentTime();
}

public static long count(TimingEvent timingEvent, Integer databaseId, long rowCount)
{
	// Records an occurrence and its rows without a measured span, since start and end are both
	// passed as 0.
	return end(timingEvent, null, null, 0L, 0L, databaseId, rowCount);
}

public static long end(TimingEvent timingEvent, long startTime, Integer databaseId, long rowCount)
{
	return end(timingEvent, null, startTime, databaseId, rowCount);
}

public static long end(TimingEvent timingEvent, String activityPrefix, long startTime, Integer databaseId,
                       long rowCount)
{
	return end(timingEvent, activityPrefix, null, startTime, getCurrentTime(), databaseId, rowCount);
}

public static long end(TimingEvent timingEvent, String activityPrefix, String activitySuffix, long startTime,
                       Integer databaseId, long rowCount)
{
	return end(timingEvent, activityPrefix, activitySuffix, startTime, getCurrentTime(), databaseId, rowCount);
}

/**
 * startTime should come from getStartTime so that both stamps use the same clock; the returned
 * duration is in that clock's units.
 */
public static long end(TimingEvent timingEvent, String activityPrefix, String activitySuffix, long startTime,
                       long endTime, Integer databaseId, long rowCount)
{
	Timing timing = new Timing(timingEvent, databaseId);

	timing.setStartTime(startTime);
	timing.setEndTime(endTime);
	timing.setRowCount(rowCount);

	TimingStats timingStats = getTimingStats(timingEvent.getActivity(), activityPrefix, activitySuffix, timing.getDatabaseId());

	timingStats.add(timing);
	
	return timing.getDuration();
}

public static long end(TimingEvent timingEvent, long startTime)
{
	return end(timingEvent, startTime, DATABASE_ID_ZERO, ROW_COUNT_ZERO);
}

public static long end(TimingEvent timingEvent, long startTime, Integer databaseId)
{
	return end(timingEvent, startTime, databaseId, ROW_COUNT_ZERO);
}

public static long end(TimingEvent timingEvent, long startTime, long rowCount)
{
	return end(timingEvent, startTime, DATABASE_ID_ZERO, rowCount);
}

/**
 * Measures a duration without recording anything in the map.
 */
public static long end(long startTime)
{
	long endTime = getCurrentTime();
	
	Timing timing = new Timing(null, null);
	
	timing.setStartTime(startTime);
	timing.setEndTime(endTime);
	
	return timing.getDuration();
}

public long writeTimingStats(Date timingDate)
{
    int writeCount = 0;

    Map<String, TimingStats> copyMap;

    // The clone and the clear happen under the lock, so recorders keep adding to a fresh map while
    // the snapshot is written outside it.
    synchronized (timingStatsMap)
    {
        copyMap = (Map<String, TimingStats>) timingStatsMap.clone();

        timingStatsMap.clear();
    }

    // Without a repository data source the snapshot is dropped and 0 is returned.
    if (isRepositoryDataSourceSet())
    {
        writeCount = copyMap.size();

        insertTimingStats(timingDate, copyMap.values());
    }
    else
    {
        logger.trace("Repository DataSource not set.");
    }

    return writeCount;
}

private void insertTimingStats(Date timingDate, Collection<TimingStats> timingStatsList)
{
    int batchSize = getBatchSize();

    try
    {
        // With a batch size of 2 and five stats, two batches of 2 are flushed inside the loop and
        // the last single stat after it.
        for (TimingStats timingStats : timingStatsList)
        {
            timingStatsBatchList.add(timingStats);

            if (timingStatsBatchList.size() >= batchSize)
            {
                insertTimingStatsBatch(timingDate);
            }
        }

        if (!timingStatsBatchList.isEmpty())
        {
            insertTimingStatsBatch(timingDate);
        }
    }
    finally
    {
        // The finally step empties the list even if an insert fails, so no stale entries join the
        // next write.
        timingStatsBatchList = Utils.clearArrayList(timingStatsBatchList);
    }
}

private void insertTimingStatsBatch(Date timingDate)
{
    timingDao.insertTimingStatsBatch(timingStatsBatchList, timingIntervalSecs, timingDate);

    timingStatsBatchList.clear();
}

private static TimingStats getTimingStats(String activity, String activityPrefix, String activitySuffix,
                                          Integer databaseId)
{
	TimingStats timingStats;

	synchronized (timingStatsMap)
	{
		String fullActivity = Stream.of(activityPrefix, activity, activitySuffix)
			.filter(Objects::nonNull)
			.collect(Collectors.joining());
	
		// The parts are joined without separators, so prefix "a" with activity "bc" and prefix
		// "ab" with activity "c" share one entry; the database id follows a pipe.
		String mapKey = fullActivity + "|" + databaseId;
	
		timingStats = timingStatsMap.computeIfAbsent(mapKey,
			key -> new TimingStats(fullActivity, databaseId));
	}
	
	return timingStats;
}

private static long getCurrentTime()
{
	if (USE_NANO_TIMER)
	{
		return System.nanoTime();
	}
	else
	{
		return System.currentTimeMillis();
	}
}

private int getBatchSize()
{
    return getRepositoryParameter(Parameter.TIMING_BATCH_SIZE).getInteger();
}
}
