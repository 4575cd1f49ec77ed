package com.zaltadex.idc.database.metrics.domain.queries;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Provides a timestamp facility for {@link MultiValueMetricsQuery} queries returning multiple rows. The timestamp of a row is
 * read from the configured column using the configured time zone, and rows whose timestamp is older than the configured age
 * threshold are ignored.
 *
 * <p>
 * The latest collected timestamp is stored in the metrics context under {@link #TIMESTAMP_CONTEXT_MAP_KEY}.
 *
 * <p>Example configuration:
 *
 * <pre>
 *         &lt;jdbcq:timestamp-handler time-zone="America/New_York" max-time-difference="2400000" column-index="5"/&gt;
 * </pre>
 */
public class MetricsQueryTimestampHandler {

    public static final String TIMESTAMP_CONTEXT_MAP_KEY = "MetricsQueryTimestampKey";

    private int columnIndex;
    private String timeZoneId;
    private Calendar timeZoneCalendar;
    private long ageThresholdInMillis;

    public String getTimeZoneId() {
        return timeZoneId;
    }

    /**
     * Also builds the calendar used to read the timestamp column, so this setter must be called
     * before getTimestamp.
     */
    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
        timeZoneCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    }

    public Calendar getTimeZoneCalendar() {
        return timeZoneCalendar;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public long getAgeThresholdInMillis() {
        return ageThresholdInMillis;
    }

    public void setAgeThresholdInMillis(long ageThresholdInMillis) {
        this.ageThresholdInMillis = ageThresholdInMillis;
    }

    /**
     * Uses specified Time-zone calendar to return the time-stamp. It also validates that timestamp age is within configured maximum age.
     * @param resultSet the result set positioned on the current row
     * @param startTime is used only for validation not for calculation such as average time-stamp
     * @return the row's time-stamp, or null if it is too old
     * @throws SQLException if the column cannot be read
     */
    public Timestamp getTimestamp(ResultSet resultSet, long startTime) throws SQLException {
        // The column is read as wall-clock time in the configured zone, not in the JVM default
        // zone.
        Timestamp timeStamp = resultSet.getTimestamp(columnIndex, timeZoneCalendar);
        // A null column value throws NullPointerException here.
        long timeDiff = startTime - timeStamp.getTime();

        // Example: with threshold 2400000 a row 40 minutes old is kept and 41 minutes old is
        // dropped. Rows with future timestamps give a negative difference and are always kept.
        if (timeDiff <= ageThresholdInMillis) {
            return timeStamp;
        }
        // otherwise ignore this row as time-stamp is too old.
        return null;
    }

    @Override
    public String toString() {
        return "MetricsQueryTimestampHandler [columnIndex=" + columnIndex + ", timeZoneId=" + timeZoneId
                + ", ageThresholdInMillis=" + ageThresholdInMillis + "]";
    }


}
