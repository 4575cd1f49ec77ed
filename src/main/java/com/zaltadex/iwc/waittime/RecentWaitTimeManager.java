/*
 * Declares lookup of recent ten-minute wait-time points for a database, and a check of whether its
 * latest ten-minute data is available.
 */
package com.zaltadex.iwc.waittime;

import com.zaltadex.ignite.common.domain.TimeSeriesPoint;
import com.zaltadex.ignite.common.utils.ZonedInterval;

import java.util.List;

public interface RecentWaitTimeManager {

    List<TimeSeriesPoint> getRecentTenMinutes(Integer databaseId, ZonedInterval interval);

    boolean isUpdated(Integer databaseId);
}
