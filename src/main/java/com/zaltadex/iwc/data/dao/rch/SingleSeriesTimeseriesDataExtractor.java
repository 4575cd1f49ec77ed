package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to extract a result (timestamp, value) into
 * a list of timeseries data points for charting
 */
public class SingleSeriesTimeseriesDataExtractor implements IgniteDataExtractor {

    private List<TimeSeriesDataPoint> dataPoints =
            new ArrayList<TimeSeriesDataPoint>();

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        // Column 1 must hold the timestamp and column 2 the value. A null timestamp throws a
        // NullPointerException.
        dataPoints.add(
                new TimeSeriesDataPoint(
                        rs.getTimestamp(1).getTime(),
                        rs.getDouble(2)));
    }

    public List<TimeSeriesDataPoint> getDataPoints() {
        return dataPoints;
    }
}
