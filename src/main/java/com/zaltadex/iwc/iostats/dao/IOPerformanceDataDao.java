package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.dao.IgniteDataDao;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.iostats.data.FileDetailTabDataImpl;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataRequest;
import com.zaltadex.iwc.iostats.data.IOFileDetailLatencyComparisonDataSet;
import com.zaltadex.iwc.iostats.data.IOFileDetailTimeseriesData;
import com.zaltadex.iwc.iostats.data.IOFileDetailTypicalHourDataSet;
import com.zaltadex.iwc.iostats.domain.DatabaseFile;
import com.zaltadex.iwc.iostats.domain.FileAggregationType;
import com.zaltadex.iwc.iostats.domain.IODataType;
import com.zaltadex.iwc.iostats.domain.IOProcess;

import java.util.List;
import java.util.Map;

/**
 * Interface to data access object for collecting data for the
 * IO Performance UI components of the product
 */
public interface IOPerformanceDataDao extends IgniteDataDao {

    /**
     * Get database file for the requested database and file
     *
     * @param database Target database
     * @param fileId   Target database file id
     * @return Database file
     */
    DatabaseFile getDatabaseFile(MonitoredDatabase database, Long fileId);

    /**
     * Get the DataDimensionParameter for the file matching given ID
     *
     * @param database target database
     * @param fileId   the given database File ID
     * @return the desired DataDimensionParameter row
     */
    DataDimensionParameter getFileParameter(MonitoredDatabase database, Long fileId);

    /**
     * Get the top files by score
     *
     * @param database  target database
     * @param process   IO process
     * @param startTime beginning of time to collect data for
     * @param endTime   end of time to collect data for
     * @param quantity  number of files to collect
     * @return List of DataDimensionParameters representing the files
     */
    List<DataDimensionParameter> getTopFilesByScore(MonitoredDatabase database, IOProcess process, long startTime, long endTime, int quantity);

    /**
     * Load the database file latency score data
     *
     * @param request Trend and ID parameters and dimensions
     * @param process ioProcess
     * @return Data set for the latency score data and corresponding file dimensions
     */
    DataDimensionDataSet getLatencyScoreByFileData(TrendDataRequest request, IOProcess process);

    /**
     * Get single IOFileDetailTimeseriesData object for the given request and IO data type
     *
     * @param request  request parameters
     * @param dataType Data type
     * @return IOFileDetailTimeseriesData object
     */
    IOFileDetailTimeseriesData getFileIOData(IOFileDetailDataRequest request, IODataType dataType);

    /**
     * Get IOFileDetailTimeseriesData objects for the given request and IO data types
     *
     * @param request   parameters for the request
     * @param dataTypes Data type collection
     * @return Map of data type to IOFileDetailTimeseriesData object
     */
    Map<IODataType, IOFileDetailTimeseriesData> getFileIODataMap(IOFileDetailDataRequest request, IODataType... dataTypes);

    /**
     * Get IOFileDetailTimeseriesData object with average throughput across files
     *
     * @param request parameters for the data request
     * @param file    the database file
     * @return IOFileDetailTimeseriesData object
     */
    IOFileDetailTimeseriesData getAverageThroughputAcrossFilesData(IOFileDetailDataRequest request,
            DatabaseFile file);

    /**
     * Collect the "typical hour" set of data for the file
     *
     * @param request parameters for the data request
     * @return typical hour data set
     */
    IOFileDetailTypicalHourDataSet getTypicalHourDataSet(IOFileDetailDataRequest request);

    /**
     * Collect file specific latency comparison data for the given aggregation type
     *
     * @param request  parameters for the data request
     * @param fileType aggregation type
     * @return latency comparison data set
     */
    IOFileDetailLatencyComparisonDataSet getLatencyComparisonFileSpecificData(IOFileDetailDataRequest request, FileAggregationType fileType);

    /**
     * Collect aggregated latency comparison data
     *
     * @param request parameters for the data request
     * @return latency comparison data set
     */
    IOFileDetailLatencyComparisonDataSet getLatencyComparisonAggregateData(IOFileDetailDataRequest request);

    /**
     * Get the file detail tab data for the given file and time range
     *
     * @param database  the target database to be queried
     * @param fileId    the id of the file
     * @param startTime beginning of time to collect data for
     * @param endTime   end of time to collect data for
     * @return file detail tab data object
     */
    FileDetailTabDataImpl getFileDetailTabData(MonitoredDatabase database, Long fileId, long startTime, long endTime);

}
