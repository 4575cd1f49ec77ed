/*
 * Groups rows by the series string in column 1, appending a point built from the column 2
 * timestamp in epoch milliseconds and the column 3 double to that series' list. Columns are read
 * by position, so the query's column order matters.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to extract a result (series name, timestamp, value) into
 * a map of timeseries data points for charting
 *
 */
public class MultiSeriesTimeseriesDataExtractor implements IgniteDataExtractor {

    /**
     * LinkedHashMap keeps series in the order they first appear, and each list keeps row order.
     */
    private Map<String, List<TimeSeriesDataPoint>> dataMap =
            new LinkedHashMap<String, List<TimeSeriesDataPoint>>();

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        String series = rs.getString(1);
        List<TimeSeriesDataPoint> dataList = dataMap.get(series);
        // The first row of a series creates its list; rows of one series need not be adjacent to
        // land in the same list.
        if (dataList == null) {
            dataList = new ArrayList<TimeSeriesDataPoint>();
            dataMap.put(series, dataList);
        }
        dataList.add(
                new TimeSeriesDataPoint(
                        rs.getTimestamp(2).getTime(),
                        rs.getDouble(3)));
    }

    public Map<String, List<TimeSeriesDataPoint>> getDataMap() {
        return dataMap;
    }
}
