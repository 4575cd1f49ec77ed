package com.zaltadex.iwc.anomaly.dao;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.SQLUtils;
import com.zaltadex.iwc.anomaly.AnomalyData;
import com.zaltadex.iwc.anomaly.AnomalyDataUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.utils.NumberUtils;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Implementation of {@link AnomalyDao}.
 * 
 */
public class AnomalyDaoImpl extends AbstractRepositoryDao implements AnomalyDao {

    /**
     * Gets a list of anomaly data for the given data request.
     * 
     * @param dataRequest a bean used to determine the query parameters
     * @return a list of anomaly data
     */
    @Override
    public List<AnomalyData> getHourlyAnomalyData(DataDimensionDataRequest dataRequest) {
        // A database id that does not parse is passed on as whatever tryParseInt returns, and the
        // query then binds that value.
        return getHourlyAnomalyData(NumberUtils.tryParseInt(dataRequest.getDatabaseId()), dataRequest.getStartTime(),
                dataRequest.getEndTime());
    }

    /**
     * Gets a list of anomaly data for the given time range.
     * 
     * @param databaseId the id of the database to query the data
     * @param requestedStartTime the start time for the query period in ms
     * @param requestedEndTime the end time for the query period in ms
     * @return a list of anomaly data
     */
    @Override
    public List<AnomalyData> getHourlyAnomalyData(Integer databaseId, long requestedStartTime, long requestedEndTime) {
        // Example: a start of 10:20 queries from 11:00 and puts a placeholder entry at 10:20. A
        // start of exactly 10:00 is used as given.
        var startTime = DateTimeUtils.zdtFromMillis(requestedStartTime);
        AnomalyData prependedData = null;
        // A partial first hour is queried from the next full hour, with an empty entry at the requested start
        if (startTime.getMinute() != 0) {
            startTime = DateTimeUtils.zdtFromMillis(
                    DateTimeUtils.zdtToMillis(startTime.plusHours(1).truncatedTo(ChronoUnit.HOURS)));
            // A placeholder has zero values and TEN_MIN_ROLL -1, so callers can tell it from a
            // stored row.
            prependedData = new AnomalyData(requestedStartTime, 0.0, 0.0, 0.0, -1);
        }
        var endTime = DateTimeUtils.zdtFromMillis(requestedEndTime);
        AnomalyData appendedData = null;
        // A partial last hour is cut off at the full hour, with an empty entry at that hour
        if (endTime.getMinute() != 0) {
            // Example: an end of 14:35 is cut to 14:00. Because the query's upper bound is
            // exclusive, the 14:00 slot is then filled only by the placeholder.
            var endHourMillis = DateTimeUtils.zdtToMillis(endTime.truncatedTo(ChronoUnit.HOURS));
            endTime = DateTimeUtils.zdtFromMillis(endHourMillis);
            appendedData = new AnomalyData(endHourMillis, 0.0, 0.0, 0.0, -1);
        }
        // Order matters: the placeholder start first, then stored rows in time order, then the
        // placeholder end. The gap filling below relies on this ordering.
        var anomalyData = new ArrayList<AnomalyData>();
        if (prependedData != null) {
            anomalyData.add(prependedData);
        }
        anomalyData.addAll(getHourlyAnomalyDataOnly(databaseId, startTime, endTime));
        if (appendedData != null) {
            anomalyData.add(appendedData);
        }
        // Fill in "missing" hours at the beginning
        return AnomalyDataUtils.fillInBeginningGapsForAnomalyData(anomalyData, startTime);
    }

    /**
     * Gets a list of anomaly data only for the given time range.
     *
     *  @param databaseId the id of the database to query the data
     * @param startTime the {@link ZonedDateTime start time}
     * @param endTime the {@link ZonedDateTime end time}
     * @return a list of {@link AnomalyData}
     */
    @Override
    public List<AnomalyData> getHourlyAnomalyDataOnly(Integer databaseId, ZonedDateTime startTime, ZonedDateTime endTime) {
        // The range is half-open, [start, end). Rows whose TEN_MIN_ROLL is null are skipped, and a
        // missing ACTUAL_WT comes back as -1.
        var sql = "select D, ROLLING_PRED, ROLLING_STD_DEV, coalesce(ACTUAL_WT, -1) ACTUAL_WT, TEN_MIN_ROLL from CON_ANOMALY_DETECTION "
                + "where DB_ID = ? and D >= ? and D < ? and TEN_MIN_ROLL IS NOT NULL order by D";

        final Object[] params = new Object[] { databaseId, DateTimeUtils.zdtToTimestamp(startTime),
                DateTimeUtils.zdtToTimestamp(endTime) };
        // The check avoids building the inlined SQL string when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Hourly Anomaly Data SQL:\n{}\n",
                    SQLUtils.getSqlString(sql, params, getRepositoryDatabaseType()));
        }

        var anomalyData = new ArrayList<AnomalyData>();
        getJdbcTemplate().query(sql, params, rs -> {
            // The constructor order is time, prediction, actual, standard deviation, roll. The
            // select order differs, so columns are read by name.
            anomalyData.add(new AnomalyData(rs.getTimestamp("D").getTime(), rs.getDouble("ROLLING_PRED"),
                    rs.getDouble("ACTUAL_WT"), rs.getDouble("ROLLING_STD_DEV"), rs.getInt("TEN_MIN_ROLL")));
        });

        return anomalyData;
    }

    /**
     * Gets the anomaly data for the current hour.
     *
     * @param databaseId the id of the database to query the data
     * @return an {@link AnomalyData}
     */
    @Override
    public AnomalyData getCurrentAnomalyData(Integer databaseId) {
        // Only the previous and current hour are looked at. The newer of the two with a non-null
        // TEN_MIN_ROLL wins, and DB_ID is filtered again in the outer query because D alone is not
        // unique.
        var sql = new StringBuilder().append("select D, ROLLING_PRED, ROLLING_STD_DEV, coalesce(ACTUAL_WT, -1) ACTUAL_WT, TEN_MIN_ROLL ")
                .append("from CON_ANOMALY_DETECTION ")
                .append("where D = (select MAX(D) D from CON_ANOMALY_DETECTION ")
                .append("where DB_ID = ? ")
                .append("and (D = ? or D = ?) ")
                .append("and TEN_MIN_ROLL IS NOT NULL) ")
                .append("and DB_ID = ? ")
                .append("order by D desc").toString();

        var currentHour = DateTimeUtils.getCurrentHour();
        var previousHourTimestamp = DateTimeUtils.zdtToTimestamp(currentHour.minusHours(1));
        var currentHourTimestamp = DateTimeUtils.zdtToTimestamp(currentHour);
        Object[] params = { databaseId, previousHourTimestamp, currentHourTimestamp, databaseId };

        AnomalyData result = getJdbcTemplate().query(sql, params, (ResultSetExtractor<AnomalyData>) rs -> {
            if (rs.next()) {
                var time = rs.getTimestamp("D").getTime();
                var pred = rs.getDouble("ROLLING_PRED");
                var rollingStdDev = rs.getDouble("ROLLING_STD_DEV");
                var actualWt = rs.getDouble("ACTUAL_WT");
                var tenMinRoll = rs.getInt("TEN_MIN_ROLL");
                return new AnomalyData(time, pred, actualWt, rollingStdDev, tenMinRoll);
            }
            // This returns null when neither hour has a usable row.
            return null;
        });

        return result;
    }

    /**
     * Returns if this database has anomaly predictions
     *
     * @param databaseId the id of the database to query the data
     * @return boolean value corresponding to this database has anomaly predictions
     */
    @Override
    public boolean hasAnomalyPredictions(Integer databaseId) {
        String sql = "select count(1) from CON_ANOMALY_DETECTION where DB_ID = ?";
        // count(1) always returns one row, so queryForObject does not fail on an empty table.
        return getJdbcTemplate().queryForObject(sql, Integer.class, databaseId).intValue() > 0;
    }
}
