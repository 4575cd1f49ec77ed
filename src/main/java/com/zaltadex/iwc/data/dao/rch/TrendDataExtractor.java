/*
 * Turns each row into a trend point stamped with the categoryId timestamp in milliseconds, with
 * series name and id, float value, an optional rank as sort value, and details from any columns
 * past five base columns.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataPointDetails;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * {@link IgniteDataExtractor} class for trend data
 */
public class TrendDataExtractor extends AbstractDataDimensionDataExtractor {
    private final boolean useRank;
    /**
     * Passed to getTimestamp so the driver has a time zone to interpret the stored value; a
     * default GregorianCalendar carries the JVM's default zone.
     */
    private final Calendar cal = new GregorianCalendar();

    public TrendDataExtractor(DataDimension primaryDimension,
            DataDimension secondaryDimension, boolean useRank) {
        super(primaryDimension, secondaryDimension);
        this.useRank = useRank;
    }

    @Override
    protected int getNumberOfBaseColumns() {
        // Five base columns, one fewer than the default, so a sixth column onward becomes details.
        return 5;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        DataPointDetails details = processAdditionalColumns(rs);
        // Stays null when rank is off, unlike the time-slice extractor which falls back to value.
        Long sortValue = null;
        if (useRank) {
            sortValue = rs.getLong("sql_rank");
        }
        getDataSet().addTrendDataPoint(
                rs.getTimestamp("categoryId", cal).getTime(),
                rs.getString("series"),
                rs.getString("seriesid"),
                rs.getFloat("value"),
                sortValue,
                details);
    }
}
