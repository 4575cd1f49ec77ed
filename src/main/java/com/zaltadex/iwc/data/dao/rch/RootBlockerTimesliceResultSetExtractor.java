/*
 * Reads every row into a RootBlockerDataPoint, treating CATEGORY as epoch seconds and deriving
 * milliseconds from it, along with the series id, wait time and impact time. Returns the points in
 * result order as an unmodifiable list.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.blocking.dao.RootBlockerDataPoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Used to extract root blocker data from the database into RootBlockerDataPoint domain object and returning the list.
 */
public class RootBlockerTimesliceResultSetExtractor implements ResultSetExtractor<List<RootBlockerDataPoint>> {

    @Override
    public List<RootBlockerDataPoint> extractData(ResultSet rs) throws SQLException, DataAccessException {

        List<RootBlockerDataPoint> dataPointList = new ArrayList<RootBlockerDataPoint>();
        while (rs.next()) {

            long category = rs.getLong("CATEGORY");
            // For example 90 seconds becomes 90000 ms.
            long ms = category * 1000;

            String seriesid = rs.getString("SERIESID");
            float waitTime = rs.getFloat("WAITTIME");
            float impactTime = rs.getFloat("IMPACTTIME");

            // The constructor takes impact time before wait time, the reverse of the order they
            // are read.
            dataPointList.add(
                new RootBlockerDataPoint(category, ms, seriesid, impactTime, waitTime));
        }
        return Collections.unmodifiableList(dataPointList);
    }
}
