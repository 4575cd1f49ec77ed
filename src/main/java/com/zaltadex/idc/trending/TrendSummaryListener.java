/*
 * Callbacks for summarized trend values: hourly values carry a database id, timestamp and value;
 * ten-minute values also carry a SummaryType.
 */
package com.zaltadex.idc.trending;

import com.zaltadex.idc.database.service.ServiceListener;
import com.zaltadex.idc.trending.service.impl.SummaryType;

public interface TrendSummaryListener extends ServiceListener {
    void hourlyDataSummarized(Integer databaseId, long timestamp, double value);
    void tenMinuteDataSummarized(Integer databaseId, long timestamp, double value, SummaryType summaryType);
}
