/*
 * Adds each row as a single-series point from its category name, category id and float value; no
 * series columns or extra-column details are read.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.data.DataDimension;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SingleDimensionDataExtractor extends AbstractDataDimensionDataExtractor {

    public SingleDimensionDataExtractor(DataDimension primaryDimension,
            DataDimension secondaryDimension) {
        super(primaryDimension, secondaryDimension);
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        getDataSet().addDataPoint(
                rs.getString("category"),
                rs.getString("categoryid"),
                rs.getFloat("value"));
    }

}
