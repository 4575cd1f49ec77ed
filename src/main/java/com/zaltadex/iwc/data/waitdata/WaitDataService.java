/*
 * Contract for fetching a limited list of wait-time records for one database over a time window.
 */
package com.zaltadex.iwc.data.waitdata;

import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.time.ZonedDateTime;
import java.util.List;

public interface WaitDataService
{
    /**
     * WaitDataServiceImpl stamps each returned record with startTime and the window length in
     * seconds.
     */
    List<WaitDataRecord> queryData(MonitoredDatabase database, NormalizedDataDimension primaryDimension, ZonedDateTime startTime,
                                         ZonedDateTime endTime, int maxItems, boolean computeTotalWaitTime);
}
