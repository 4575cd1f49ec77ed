/*
 * Reads every row into a RootBlockerDataPoint like the timeslice extractor, but here CATEGORY is a
 * timestamp. Milliseconds come from the timestamp and seconds are derived from them. Returns the
 * points in result order as an unmodifiable list.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.blocking.dao.RootBlockerDataPoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Used to extract root blocker trend data from the database into RootBlockerDataPoint domain object and returning the list.
 */
public class RootBlockerTrendResultSetExtractor implements ResultSetExtractor<List<RootBlockerDataPoint>> {
    /**
     * Passed to getTimestamp so the driver has a time zone to interpret the stored value; a
     * default GregorianCalendar carries the JVM's default zone.
     */
    private Calendar cal = new GregorianCalendar();

    @Override
    public List<RootBlockerDataPoint> extractData(ResultSet rs) throws SQLException, DataAccessException {

        List<RootBlockerDataPoint> dataPointList = new ArrayList<RootBlockerDataPoint>();
        while (rs.next()) {
            long ms = rs.getTimestamp("CATEGORY", cal).getTime();
            // Integer division truncates, so 1500 ms gives 1 s.
            long seconds = ms / 1000;
            String seriesid = rs.getString("SERIESID");
            float waitTime = rs.getFloat("WAITTIME");
            float impactTime = rs.getFloat("IMPACTTIME");
            // Impact time goes before wait time, as the constructor expects.
            dataPointList.add(
                new RootBlockerDataPoint(seconds, ms, seriesid, impactTime, waitTime));
        }
        return Collections.unmodifiableList(dataPointList);
    }
}
