/*
 * Stores metering events and reads back those whose usage falls within a time interval.
 */
package com.zaltadex.iwc.cloud.dao;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.cloud.MeteringEvent;

import java.util.List;

public interface MeteringDao {
    void storeMeteringEvent(MeteringEvent meteringEvent);

    List<MeteringEvent> getMeteringEvents(ZonedInterval interval);
}
