/*
 * Reads rows of a timestamp in column 1 followed by numValues numeric columns, appending one point
 * per value column so that list i gathers column i + 2 from every row, all sharing that row's
 * epoch-millisecond time.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to extract result set with timestamp and multiple columns of numerical values into
 * a multiple lists of TimeSeriesDataPoints for charting
 *
 */
public class MultiValueTimeseriesDataExtractor implements IgniteDataExtractor {

    private int numValues;
    private List<List<TimeSeriesDataPoint>> dataLists;

    /**
     * All lists are created up front, so with numValues 0 getDataLists is empty and rows add
     * nothing.
     */
    public MultiValueTimeseriesDataExtractor(int numValues) {
        this.numValues = numValues;
        this.dataLists = new ArrayList<List<TimeSeriesDataPoint>>();
        for (int i = 0; i < numValues; i++) {
            dataLists.add(new ArrayList<TimeSeriesDataPoint>());
        }
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        long dt = rs.getTimestamp(1).getTime();
        // With numValues 3, columns 2, 3 and 4 go into lists 0, 1 and 2.
        for (int i = 0; i < numValues; i++) {
            dataLists.get(i).add(
                    new TimeSeriesDataPoint(dt, rs.getDouble(i + 2)));
        }
    }

    public List<List<TimeSeriesDataPoint>> getDataLists() {
        return dataLists;
    }
}
