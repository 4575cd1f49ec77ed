/*
 * Turns each row of a blocking query into a data point with the category in seconds and
 * milliseconds, the series name and id, a float value, and the session count kept as a detail; the
 * extra-column mechanism of the base class is not used.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataPointDetails;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BlockingSQLDataExtractor extends AbstractDataDimensionDataExtractor {

    public BlockingSQLDataExtractor(DataDimension primaryDimension, DataDimension secondaryDimension) {
        super(primaryDimension, secondaryDimension);
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        long seconds = rs.getLong("category");
        // category holds seconds, so 60 becomes 60000 ms.
        long ms = seconds * 1000;
        String seriesName = rs.getString("series");
        String seriesId = rs.getString("seriesid");
        float value = rs.getFloat("value");
        int sessions = rs.getInt("sessions");
        DataPointDetails details = new DataPointDetails();
        details.addDataPointDetail("sessions", String.valueOf(sessions));

        // No sort value is passed, only the sessions detail.
        getDataSet().addDataPoint(seconds, ms, seriesName, seriesId, value, null, details);
    }
}
