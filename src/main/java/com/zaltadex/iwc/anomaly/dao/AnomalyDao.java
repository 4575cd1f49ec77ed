package com.zaltadex.iwc.anomaly.dao;

import com.zaltadex.iwc.anomaly.AnomalyData;
import com.zaltadex.iwc.data.dao.IgniteDataDao;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Anomaly rows are keyed by database id and hour. The overloads differ in whether partial edge
 * hours are padded with placeholder entries or returned as stored.
 */
public interface AnomalyDao extends IgniteDataDao {

    /**
     * Retrieves hourly anomaly data based on the given data request.
     *
     * @param request the data request containing query parameters
     * @return a list of AnomalyData objects containing the hourly anomaly data
     */
    List<AnomalyData> getHourlyAnomalyData(DataDimensionDataRequest request);

    /**
     * Retrieves hourly anomaly data based on the given time parameters.
     *
     * @param databaseId the ID of the database
     * @param startTime  the start time of the query period in milliseconds
     * @param endTime    the end time of the query period in milliseconds
     * @return a list of AnomalyData objects containing the hourly anomaly data
     */
    List<AnomalyData> getHourlyAnomalyData(Integer databaseId, long startTime, long endTime);

    /**
     * Retrieves hourly anomaly data only for the specified database and time range.
     *
     * @param databaseId the ID of the database
     * @param startTime  the start time of the query period, as a ZonedDateTime
     * @param endTime    the end time of the query period, as a ZonedDateTime
     * @return a list of AnomalyData objects containing only the hourly anomaly data
     */
    List<AnomalyData> getHourlyAnomalyDataOnly(Integer databaseId, ZonedDateTime startTime, ZonedDateTime endTime);

    /**
     * Retrieves the most recent anomaly data for the specified database.
     *
     * @param databaseId the ID of the database
     * @return an AnomalyData object containing the current anomaly data
     */
    AnomalyData getCurrentAnomalyData(Integer databaseId);

    /**
     * Checks if the specified database has any anomaly predictions.
     *
     * @param databaseId the ID of the database
     * @return true if the database has anomaly predictions, false otherwise
     */
    boolean hasAnomalyPredictions(Integer databaseId);
}
