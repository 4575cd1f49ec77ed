package com.zaltadex.iwc.data.dao;

import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;

/**
 * Data Access Object interface for wait event data
 */
public interface WaitTimeDataDao extends IgniteDataDao {

    /**
     * Returns true when the data access layer is using 10 minute rolled up data instead of 30
     * second data to provide detail data.
     */
    public boolean useTenMinuteSummaryDataForDetailDataSets();

    /**
     * Returns true when the the data access layer is using hourly rolled up data instead of 30
     * second or 10 minute data to provide detail data.
     */
    public boolean useHourlySummaryDataForDetailDataSets();

    /**
     * Returns time range of the 10 minute summarized data set for the specified data source.
     * 
     * @param dataSourceId
     */
    public long[] getTenMinuteSummaryDataRange(Integer dataSourceId);

    /**
     * Returns time range of the houlry summarized data set for the specified data source.
     * 
     * @param dataSourceId
     */
    public long[] getHourlySummaryDataRange(Integer dataSourceId);

    /**
     * Returns data set oriented towards dimension data only, with no time dimension. See
     * WaitEventOnlyRse.getDataSet() for a full description of the data set.
     */
    public DataDimensionDataSet getWaitEventOnlyData(DetailDataRequest dataRequest,
                                                     DataSourceTimeRange dsr);

    /**
     * Returns a dimension-by-wait matrix for wait data only. See
     * WaitEventDataXByXRse.getDataSet() for a full description of the data set.
     */
    public DataDimensionDataSet getDimensionByWaitData(DetailDataRequest dataRequest,
                                                       DataSourceTimeRange dsr);

    /**
     * Returns a timeslice-by-wait dimension matrix for wait data. See
     * WaitEventDataXByXRse.getDataSet() for a full description of the data set.
     */
    public DataDimensionDataSet getTimeSliceByWaitData(DetailDataRequest dataRequest,
                                                       DataSourceTimeRange dsr);

    /**
     * Returns a timeslice-by-wait and timeslice-by-dimension data set. The values in the cube are
     * only the wait values for the selected dimension. Also fills in the "other" time slice that
     * represents all dimension values that are not requested by detailDataRequest. No wait
     * information is filled in for the "other" time slice. The "other" time slice will not exist if
     * all dimension values are requested. See WaitEventTimeSliceCubeRse.getDataSet() for a full
     * description of the 2D data set.
     */
    public DataDimensionDataSet getTimeSliceByDimensionData(DetailDataRequest dataRequest,
                                                            DataSourceTimeRange dsr);

    /**
     * Returns a timeslice-by-wait and timeslice-session-by-dimension data set. The values in the
     * cube are the wait values for the dimension and the SQL ID.
     *
     * @param dataRequest
     * @param dsr
     */
    public DataDimensionDataSet getTimeSliceByBlockingSQLData(DetailDataRequest dataRequest,
                                                              DataSourceTimeRange dsr);

    /**
     * Returns a 2D wait trend data set. Has a time slice with only the total wait value for each
     * element of the selected group by choice.
     */
    public DataDimensionDataSet getAllWaitInCategoryTrendData(TrendDataRequest dataRequest);

    /**
     * Returns a trend data set with two time slices: one filtered by file waits by the user, the
     * other is all other dimension waits not filtered by the user.
     * 
     * @param dataRequest
     */
    public DataDimensionDataSet getFileVsOtherWaitTrendData(TrendDataRequest dataRequest);

    /**
     * Returns a single wait trend data set that contains a time slice with the average length for
     * the selected wait for the group by choice (i.e. AVG_TIME_WAITED / TOTAL_WAITS).
     * 
     * @param dataRequest
     */
    public DataDimensionDataSet getAverageWaitForSQLTrendData(TrendDataRequest dataRequest);

    /**
     * Returns a trend data set with a single time slice for session counts in each dimension
     * element
     * 
     * @param dataRequest
     */
    public DataDimensionDataSet getSingleDimensionTrendData(TrendDataRequest dataRequest);

    /**
     * Returns a trend data set with a time slice for each hour. The cube value is the sample count
     * in a given hour. Returns two time slices, one for the sample count for all data, the other is
     * for the filtered data.
     * 
     * @param dataRequest
     */
    public DataDimensionDataSet getHourlyDistributionTrendData(TrendDataRequest dataRequest);

    /**
     * Returns the sample count in the database/instance dimension over a trend period. The trend
     * period can be various lengths. This represents RAC overhead whenever multiple instances are
     * used. In regard to the time period, it returns two time slices, one for total time samples
     * and one for the time samples for a filtered dimension for the same time period.
     * 
     * @param dataRequest
     */
    public DataDimensionDataSet getDatabaseInstanceTrendData(TrendDataRequest dataRequest);

    /**
     * Similiar to the RAC waits trend method, but returns only the aggregated RAC overhead time
     * samples for the selected time period.
     * 
     * @param dataRequest
     */
    public DataDimensionDataSet getAggregatedDatabaseInstanceTrendData(TrendDataRequest dataRequest);

    /**
     * Returns a trend data set containing a single time slice representing RAC overhead samples in
     * the time period defined in the request.
     * 
     * @param dataRequest
     */
    public DataDimensionDataSet getRACOverheadTrendData(TrendDataRequest dataRequest);

    /**
     * Returns an array of the Average Time, Session counts, and Total counts for SQL Statistic
     * ElapsedTime, CPUTime, Buffer Gets, and Disk Reads for the selected requests SQLID group by
     * choices.
     * 
     * @param dataRequest
     */
    public DataDimensionDataSet getSQLStatisticData(TrendDataRequest dataRequest);

    /**
     * Returns an array of the Average Time, Session counts, and Total counts for SQL Statistic
     * ElapsedTime, CPUTime, Buffer Gets, and Disk Reads for the selected requests SQLID group by
     * choices.
     * 
     * @param dataRequest
     */
    public DataDimensionDataSet getSQLStatisticPerExecData(TrendDataRequest dataRequest);

    /**
     * Appends the floating average wait event data to the specified data set. The array appended is
     * the same as the input value needed for the Median Absolute Deviation algorithm.
     *
     * @param dataset
     * @param dataRequest
     */
    public void appendHistoricalAverageWaitForSQL(DataDimensionDataSet dataset, TrendDataRequest dataRequest);

    /**
     * Appends the historical SQLStatistic per second rate data for the currently selected SQLID.
     * 
     * @param currentDataset
     * @param dataRequest
     */
    public void appendSQLStatisticData(DataDimensionDataSet currentDataset, TrendDataRequest dataRequest);
    
}
