/*
 * Declares storage for wait-time meter group history: a bulk insert of prefilled
 * MeterGroupHistoryRow entries and a lookup of WaitTimeMeterHistory for one database over a time
 * range.
 */
package com.zaltadex.iwc.waittime.dao;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.waittime.meter.MeterGroupHistoryRow;
import com.zaltadex.iwc.waittime.meter.WaitTimeMeterHistory;

import java.util.List;

public interface WaitTimeMeterHistDao {
    void insertPrefilledHistoryRows(List<MeterGroupHistoryRow> histRows);

    List<WaitTimeMeterHistory> getMeterGroupHistoryRows(ZonedInterval range, MonitoredDatabase database);
}
