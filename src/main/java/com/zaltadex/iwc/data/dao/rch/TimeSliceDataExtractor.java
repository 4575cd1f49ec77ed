/*
 * Turns each row into a time-slice data point with the category in seconds and milliseconds,
 * series name and id, float value, a sort value, and details from any columns past the six base
 * columns.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataPointDetails;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TimeSliceDataExtractor extends AbstractDataDimensionDataExtractor {
    private final boolean useRank;

    public TimeSliceDataExtractor(DataDimension primaryDimension,
            DataDimension secondaryDimension, boolean useRank) {
        super(primaryDimension, secondaryDimension);
        // Chooses whether the sort value comes from the sql_rank column or from value.
        this.useRank = useRank;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        // Called first so the first row triggers the metadata read; returns null when there are no
        // extra columns.
        DataPointDetails details = processAdditionalColumns(rs);
        long seconds = rs.getLong("category");
        // category holds seconds, so 120 becomes 120000 ms.
        long ms = seconds * 1000;
        long sortValue;
        if (useRank) {
            sortValue = rs.getLong("sql_rank");
        }
        else {
            // Without rank the value column is read again as a long for sorting, while the point
            // itself keeps the float.
            sortValue = rs.getLong("value");
        }
        getDataSet().addDataPoint(
                seconds,
                ms,
                rs.getString("series"),
                rs.getString("seriesid"),
                rs.getFloat("value"),
                sortValue,
                details);
    }
}
