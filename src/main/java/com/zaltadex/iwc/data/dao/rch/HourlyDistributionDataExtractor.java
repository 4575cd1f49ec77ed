/*
 * Passes each row's integer categoryId, series name, series id and float value to the data set's
 * hourly-distribution method, with no time conversion and no extra-column details.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.data.DataDimension;

import java.sql.ResultSet;
import java.sql.SQLException;

public class HourlyDistributionDataExtractor extends AbstractDataDimensionDataExtractor {

    public HourlyDistributionDataExtractor(DataDimension primaryDimension,
            DataDimension secondaryDimension) {
        super(primaryDimension, secondaryDimension);
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        getDataSet().addHourlyDistributionDataPoint(
                rs.getInt("categoryId"),
                rs.getString("series"),
                rs.getString("seriesid"),
                rs.getFloat("value"));
    }
}
