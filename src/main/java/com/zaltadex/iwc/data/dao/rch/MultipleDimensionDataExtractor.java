/*
 * Adds each row as a category/series point, passing the category and categoryid strings, series
 * and seriesid, and the float value to the data set; extra columns are not read.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.data.DataDimension;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MultipleDimensionDataExtractor extends AbstractDataDimensionDataExtractor {

    public MultipleDimensionDataExtractor(DataDimension primaryDimension,
            DataDimension secondaryDimension) {
        super(primaryDimension, secondaryDimension);
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        getDataSet().addDataPoint(
                rs.getString("category"),
                rs.getString("categoryid"),
                rs.getString("series"),
                rs.getString("seriesid"),
                rs.getFloat("value"));
    }
}
