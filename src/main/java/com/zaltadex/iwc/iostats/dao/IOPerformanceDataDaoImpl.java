/*
 * Reads I/O performance data for monitored databases and turns it into the domain objects behind
 * the file-detail views. Most methods ask the injected SQL factory for an SQLObject or
 * SQLObjectList, run it through the inherited extractData with a row extractor, and then wrap what
 * the extractor collected. The file lookups instead build SQL from templates where ${dbId} becomes
 * the database id, because the configuration tables are named per database. The typical-hour and
 * latency-comparison methods first load a top-file collection and hand it to the factory, so their
 * queries cover the context file together with the files flagged as top on its drive or in its
 * instance. The SQL factory must be set before any factory-based method is called.
 */
package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.iwc.analysis.utils.DataSetStatisticsLite;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.dao.AbstractDataDao;
import com.zaltadex.iwc.data.dao.rch.DataDimensionParameterExtractor;
import com.zaltadex.iwc.data.dao.rch.IgniteDataExtractor;
import com.zaltadex.iwc.data.dao.rch.MultiSeriesTimeseriesDataExtractor;
import com.zaltadex.iwc.data.dao.rch.MultiValueTimeseriesDataExtractor;
import com.zaltadex.iwc.data.dao.rch.SingleSeriesTimeseriesDataExtractor;
import com.zaltadex.iwc.data.dao.rch.TrendDataExtractor;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.sql.SQLObject;
import com.zaltadex.iwc.data.sql.SQLObjectList;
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
import com.zaltadex.iwc.iostats.exceptions.DatabaseFileNotFoundException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class IOPerformanceDataDaoImpl extends AbstractDataDao implements IOPerformanceDataDao {

    /**
     * Set through the setter below; every factory-based query dereferences it, so calling one
     * before injection throws a NullPointerException.
     */
    private IOPerformanceDataSQLFactory sqlFactory;

    public void setIoPerformanceDataSqlFactory(IOPerformanceDataSQLFactory sqlFactory) {
        this.sqlFactory = sqlFactory;
    }

    @Override
    public List<DataDimensionParameter> getTopFilesByScore(MonitoredDatabase database,
                                                           IOProcess scoreMetric,
                                                           long startTime,
                                                           long endTime,
                                                           int maxFiles) {
        // The factory gets the database id, the metric, the time range and the limit; the
        // extractor turns each returned row into a parameter of the FILE dimension.
        SQLObject sqlObject = sqlFactory.getTopFilesByScore(database.getId(), scoreMetric, startTime, endTime, maxFiles);

        DataDimensionParameterExtractor extractor = new DataDimensionParameterExtractor(DataDimension.FILE);
        extractData(sqlObject, extractor);

        return extractor.getParameterList();
    }

    @Override
    public DataDimensionDataSet getLatencyScoreByFileData(TrendDataRequest dataRequest, IOProcess process) {
        // All statements in the list run through one extractor, so their rows end up in a single
        // data set keyed by the request's primary and secondary dimensions.
        SQLObjectList sqlObjectList = sqlFactory.getLatencyScoreByFileSQL(dataRequest, process);
        TrendDataExtractor extractor = new TrendDataExtractor(dataRequest.getPrimaryDimension(),
                                                              dataRequest.getSecondaryDimension(), true);

        extractData(sqlObjectList, extractor);

        return extractor.getDataSet();
    }

    /**
     * ${dbId} is substituted into the text as a table-name suffix, because a table name cannot be
     * a bind parameter; only the file id is bound.
     */
    private static final String FILE_PARAMETER_QUERY = "select NAME from CONF_${dbId} where ID=?";
    @Override
    public DataDimensionParameter getFileParameter(MonitoredDatabase database, Long fileId) {
        String sql = StrSubstitutor.replace(FILE_PARAMETER_QUERY, Map.of("dbId", database.getId()));

        Object[] queryArguments = new Object[] { fileId };

        // The anonymous callback can only capture effectively final locals, so it writes its
        // result into this one-element array; with no matching row the method returns null, and
        // with several rows the last one wins.
        DataDimensionParameter[] parameters = new DataDimensionParameter[1];
        getJdbcTemplate().query(sql, queryArguments, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // The parameter's value is the file id as a string and its label is the NAME
                // column.
                parameters[0] = new DataDimensionParameter(DataDimension.FILE, fileId.toString(), rs.getString(1));
            }
        });

        return parameters[0];
    }

    /**
     * The text ends at "FILES.ID " so callers append either "=?" for one file or " in (:ids)" for
     * a set; the inner join through the drive map means a file with no drive mapping is not found.
     */
    private static final String DATABASE_FILE_QUERY =
            "select FILES.ID,FILES.NAME,DRIVES.ID DRIVEID,DRIVES.NAME DRIVENAME from CONF_${dbId} FILES, " +
            "CONF_DRIVE_${dbId} DRIVES, CONF_DRIVE_MAP_${dbId} DRIVEMAP " +
            "where FILES.ID=DRIVEMAP.FILEID and DRIVES.ID=DRIVEMAP.DRIVEID and FILES.ID ";

    @Override
    public DatabaseFile getDatabaseFile(MonitoredDatabase database, Long fileId) {
        Integer databaseId = database.getId();
        // For database id 7 this queries CONF_7, CONF_DRIVE_7 and CONF_DRIVE_MAP_7, with the file
        // id bound as NUMERIC.
        String sql = StrSubstitutor.replace(DATABASE_FILE_QUERY, Map.of("dbId",databaseId)) + "=?";

        List<DatabaseFile> fileList = getJdbcTemplate().query(sql, new Object[]{fileId}, new int[] {Types.NUMERIC},
                new RowMapper<DatabaseFile>()
                {
                    @Override
                    public DatabaseFile mapRow(ResultSet rs, int rowNum) throws SQLException
                    {
                        // The requested fileId is reused instead of column 1; columns 3 and 4 give
                        // the drive id and the drive name.
                        return new DatabaseFile(fileId, rs.getString(2), rs.getLong(3), rs.getString(4), databaseId);
                    }
                });

        // An empty result becomes DatabaseFileNotFoundException; when a file maps to several
        // drives, the first row is used, and the query sets no order.
        if (fileList.isEmpty()) {
            throw new DatabaseFileNotFoundException(database.getName(), fileId);
        }
        return fileList.get(0);
    }

    /**
     * Uses the named-parameter template so the id collection expands into the IN list; ids with no
     * match are simply absent from the returned map.
     */
    public Map<Long, DatabaseFile> getDatabaseFiles(Integer databaseId, Collection<Long> fileIds)
    {
        String sql = StrSubstitutor.replace(DATABASE_FILE_QUERY, Map.of("dbId",databaseId)) + " in (:ids)";

        Map<Long, DatabaseFile> fileMap = new HashMap<Long, DatabaseFile>();
        getNamedParameterJdbcTemplate().query(sql, Collections.singletonMap("ids", fileIds), new RowCallbackHandler()
        {
            @Override
            public void processRow(ResultSet rs) throws SQLException
            {
                // The key comes from column 1, so a file mapped to several drives is stored once,
                // and a later row replaces an earlier one.
                Long fileId = rs.getLong(1);
                fileMap.put(fileId, new DatabaseFile(fileId, rs.getString(2), rs.getLong(3), rs.getString(4), databaseId));
            }
        });

        return fileMap;
    }

    @Override
    public IOFileDetailTimeseriesData getFileIOData(final IOFileDetailDataRequest request, final IODataType dataType) {
        // The file is looked up first, so a missing file throws DatabaseFileNotFoundException
        // before the data query runs.
        final DatabaseFile databaseFile = getDatabaseFile(request.getDatabase(), request.getFileId());
        final SQLObject sqlObject = sqlFactory.getFileDataByTimeSql(request, dataType);
        final SingleSeriesTimeseriesDataExtractor extractor = new SingleSeriesTimeseriesDataExtractor();
        extractData(sqlObject, extractor);

        IOFileDetailTimeseriesData timeseriesData = new IOFileDetailTimeseriesData(databaseFile, dataType);
        timeseriesData.setDataPoints(extractor.getDataPoints());
        return timeseriesData;
    }

    @Override
    public IOFileDetailTimeseriesData getAverageThroughputAcrossFilesData(IOFileDetailDataRequest request,
                                                                          DatabaseFile aDatabaseFile)
    {
        // Only the given file's drive id goes to the factory; the result is labelled with that
        // file and THROUGHPUT whatever the query aggregates.
        final SQLObject sqlObject = sqlFactory.getAverageThroughputAcrossFilesSql(request, aDatabaseFile.getDriveId());
        final SingleSeriesTimeseriesDataExtractor extractor = new SingleSeriesTimeseriesDataExtractor();
        extractData(sqlObject, extractor);

        IOFileDetailTimeseriesData timeseriesData = new IOFileDetailTimeseriesData(aDatabaseFile, IODataType.THROUGHPUT);
        timeseriesData.setDataPoints(extractor.getDataPoints());
        return timeseriesData;
    }

    @Override
    public Map<IODataType, IOFileDetailTimeseriesData> getFileIODataMap(final IOFileDetailDataRequest request, final IODataType ... dataTypes) {
        final DatabaseFile databaseFile = getDatabaseFile(request.getDatabase(), request.getFileId());
        final SQLObject sqlObject = sqlFactory.getFileDataByTimeSql(request, dataTypes);
        // The extractor is sized to the number of types and returns one list per type; the loop
        // below assumes the lists come back in the same order as dataTypes.
        final MultiValueTimeseriesDataExtractor extractor = new MultiValueTimeseriesDataExtractor(dataTypes.length);
        extractData(sqlObject, extractor);

        Map<IODataType, IOFileDetailTimeseriesData> timeseriesDataMap = new HashMap<>();
        List allDataPoints = extractor.getDataLists();
        // Index i pairs each type with its list; if a type is passed twice, the later entry
        // replaces the earlier one in the map.
        for(int i = 0; i < dataTypes.length; i++) {
            IODataType currDataType = dataTypes[i];
            List currDataPoints = (List) allDataPoints.get(i);

            IOFileDetailTimeseriesData timeseriesData = new IOFileDetailTimeseriesData(databaseFile, currDataType);
            timeseriesData.setDataPoints(currDataPoints);

            timeseriesDataMap.put(currDataType, timeseriesData);
        }

        return timeseriesDataMap;
    }

    @Override
    public IOFileDetailTypicalHourDataSet getTypicalHourDataSet(final IOFileDetailDataRequest dataRequest) {
        // Gives the context file's latency series, and throws when the file is not found.
        IOFileDetailTimeseriesData fileTimeseriesData = getFileIOData(dataRequest, IODataType.LATENCY);
        TopFileCollection topFileCollection = getTopFileCollection(dataRequest);

        SQLObjectList sqlObjectList = sqlFactory.getTypicalHourDataSetSql(dataRequest, topFileCollection);
        TypicalHourLatencyDataExtractor extractor = new TypicalHourLatencyDataExtractor();
        extractData(sqlObjectList, extractor);

        // Each value stays null when no top file in its group has data.
        Double selectedFile = null;
        Double driveAverage = null;
        Double instanceAverage = null;

        DataSetStatisticsLite drivePercentileStatistics = new DataSetStatisticsLite();
        DataSetStatisticsLite instancePercentileStatistics = new DataSetStatisticsLite();

        Map<Long, FileDataSetStatistics> fileDataMap = extractor.getFileDataMap();
        // A top file adds its percentile value to each group it belongs to, and it can belong to
        // several; for example, drive-group values 4.0 and 6.0 give a driveAverage of 5.0.
        for(TopFile currTopFile : topFileCollection.getTopFiles()) {
            FileDataSetStatistics currFileDataSet = fileDataMap.get(currTopFile.getId());
            // Files with no extracted entry, or with no data, are skipped, so they count toward no
            // average.
            if(currFileDataSet != null && currFileDataSet.getDataExists()) {
                double currLatencyValue = currFileDataSet.getPercentileValue(dataRequest.getTypicalHourPercentile());
                if(currTopFile.isContextFile()) {
                    selectedFile = currLatencyValue;
                }
                if(currTopFile.isTopFileOnDrive()) {
                    drivePercentileStatistics.addValue(currLatencyValue);
                }
                if(currTopFile.isTopFileInInstance()) {
                    instancePercentileStatistics.addValue(currLatencyValue);
                }
            }
        }

        // The average is read only when at least one value was added; otherwise the field is left
        // null.
        if(drivePercentileStatistics.getNumberOfValues() > 0) {
            driveAverage = drivePercentileStatistics.getAverage();
        }
        if(instancePercentileStatistics.getNumberOfValues() > 0) {
            instanceAverage = instancePercentileStatistics.getAverage();
        }

        return new IOFileDetailTypicalHourDataSet(fileTimeseriesData, selectedFile, driveAverage, instanceAverage);
    }

    @Override
    public IOFileDetailLatencyComparisonDataSet getLatencyComparisonFileSpecificData(IOFileDetailDataRequest dataRequest, FileAggregationType fileAggregationType) {
        TopFileCollection topFileCollection = getTopFileCollection(dataRequest);
        // The header file of the result is looked up in this map, so it is null when the context
        // file id is not among the collection's ids.
        Map<Long, DatabaseFile> topFilesMap = getDatabaseFiles(dataRequest.getDatabaseId(), topFileCollection.getFileIds());

        SQLObjectList sqlObjectList = sqlFactory.getLatencyComparisonWithTopFiles(dataRequest,
                topFileCollection, fileAggregationType);
        MultiSeriesTimeseriesDataExtractor extractor = new MultiSeriesTimeseriesDataExtractor();
        extractData(sqlObjectList, extractor);

        Map dataPointMap = extractor.getDataMap();

        IOFileDetailLatencyComparisonDataSet latencyComparisonDataSet = new IOFileDetailLatencyComparisonDataSet(topFilesMap.get(dataRequest.getFileId()));

        // series keys are the file ids as strings
        for(Map.Entry currDataPointEntry : (Set<Map.Entry>) dataPointMap.entrySet()) {
            // Series whose id has no DatabaseFile in the map are dropped; a key that is not
            // numeric makes Long.valueOf throw NumberFormatException.
            DatabaseFile currentFile = topFilesMap.get(Long.valueOf((String) currDataPointEntry.getKey()));
            if(currentFile != null) {
                IOFileDetailTimeseriesData tsData = new IOFileDetailTimeseriesData(currentFile, IODataType.LATENCY);
                tsData.setDataPoints((List) currDataPointEntry.getValue());
                latencyComparisonDataSet.addFileSpecificLatencyData(tsData);
            }
        }

        return latencyComparisonDataSet;
    }

    @Override
    public IOFileDetailLatencyComparisonDataSet getLatencyComparisonAggregateData(IOFileDetailDataRequest dataRequest) {
        // Loaded up front, so a missing context file throws before any comparison query runs.
        DatabaseFile contextFile = getDatabaseFile(dataRequest.getDatabase(), dataRequest.getFileId());
        TopFileCollection topFileCollection = getTopFileCollection(dataRequest);

        SQLObjectList sqlObjectList = sqlFactory.getLatencyComparisonWithTopFileAverages(dataRequest, topFileCollection);
        MultiSeriesTimeseriesDataExtractor extractor = new MultiSeriesTimeseriesDataExtractor();
        extractData(sqlObjectList, extractor);

        Map dataPointMap = extractor.getDataMap();

        IOFileDetailLatencyComparisonDataSet latencyComparisonDataSet = new IOFileDetailLatencyComparisonDataSet(contextFile);

        // series keys: F = context file, D = average on drive, I = average in instance
        List fileDataPoints = (List) dataPointMap.get("F");
        // Each of the three series is optional; a missing key just leaves that part of the data
        // set empty.
        if(fileDataPoints != null) {
            IOFileDetailTimeseriesData tsData = new IOFileDetailTimeseriesData(contextFile, IODataType.LATENCY);
            tsData.setDataPoints(fileDataPoints);
            latencyComparisonDataSet.addFileSpecificLatencyData(tsData);
        }
        List driveDataPoints = (List) dataPointMap.get("D");
        if(driveDataPoints != null) {
            // Aggregate series carry no file because they average several files.
            IOFileDetailTimeseriesData tsData = new IOFileDetailTimeseriesData(null, IODataType.LATENCY);
            tsData.setDataPoints(driveDataPoints);
            latencyComparisonDataSet.addAggregateLatencyData(FileAggregationType.ON_DRIVE, tsData);
        }
        List instanceDataPoints = (List) dataPointMap.get("I");
        if(instanceDataPoints != null) {
            IOFileDetailTimeseriesData tsData = new IOFileDetailTimeseriesData(null, IODataType.LATENCY);
            tsData.setDataPoints(instanceDataPoints);
            latencyComparisonDataSet.addAggregateLatencyData(FileAggregationType.IN_INSTANCE, tsData);
        }

        return latencyComparisonDataSet;
    }

    private TopFileCollection getTopFileCollection(final IOFileDetailDataRequest dataRequest) {
        final SQLObject topFileSql = sqlFactory.getTopFilesSql(dataRequest);
        // Uses JdbcTemplate with a ResultSetExtractor instead of extractData so the read loop can
        // stop early.
        return getJdbcTemplate().query(topFileSql.getSQLStatement(),
                                         topFileSql.getBindParameterValues(),
                                         topFileSql.getBindParameterTypes(),
                                         new ResultSetExtractor<TopFileCollection>() {
                                            @Override
                                            public TopFileCollection extractData(ResultSet rs) throws SQLException, DataAccessException {
                                                // The collection gets the request's file id so it
                                                // can mark that file as the context file.
                                                TopFileCollection topFiles = new TopFileCollection(5, dataRequest.getFileId());
                                                while(rs.next()) {
                                                    // Column 1 is the file id; column 2 is a flag where
                                                    // 1 means true and any other value means false.
                                                    topFiles.addFile(rs.getLong(1), rs.getInt(2) == 1);
                                                    // Reading stops as soon as the collection reports
                                                    // its lists complete, so later rows are never
                                                    // consumed.
                                                    if(topFiles.getListsComplete()) {
                                                        break;
                                                    }
                                                }
                                                return topFiles;
                                            }
                                         });
    }


    @Override
    public FileDetailTabDataImpl getFileDetailTabData(MonitoredDatabase database, Long fileId, long startTime, long endTime) {
        SQLObject sqlObject = sqlFactory.getFileDetailTabDataSql(database, fileId, startTime, endTime);

        // The result object is created with the ids and the time range, filled in place by the
        // extractor row by row, and then returned from it.
        FileDetailTabDataImpl fileDetailTabData = new FileDetailTabDataImpl(database.getId(), fileId, startTime, endTime);

        FileDetailTabDataExtractor extractor = new FileDetailTabDataExtractor(fileDetailTabData, database.getDisplaySqlId());
        extractData(sqlObject, extractor);

        return extractor.getData();
    }

    /**
     * A non-static inner class that adds every row to the one FileDetailTabDataImpl it was given.
     */
    private class FileDetailTabDataExtractor implements IgniteDataExtractor {

        private FileDetailTabDataImpl data;
        private boolean useSqlId;

        FileDetailTabDataExtractor(FileDetailTabDataImpl data, boolean useSqlId) {
            this.data = data;
            this.useSqlId = useSqlId;
        }

        @Override
        public void processRow(ResultSet rs) throws SQLException {
            String baseObjectHash = rs.getString("SQLHASH");
            String statementValue = rs.getString("SQLNAME");
            // The statement label falls back from SQLNAME, to SQLID only when the database
            // displays SQL ids, and then to SQLHASH; with SQLNAME null and useSqlId false, the
            // hash is used.
            if(statementValue == null && useSqlId) {
                statementValue = rs.getString("SQLID");
            }
            if(statementValue == null) {
                statementValue = baseObjectHash;
            }

            // getDouble returns 0 for SQL NULL, so a row with no wait time adds nothing.
            double waitTime = rs.getDouble("WAITTIME");

            // The same waitTime goes to the total, the SQL entry and each of the three dimension
            // entries below.
            data.incrementTotalWaitTime(waitTime);

            data.addSqlData(baseObjectHash, statementValue, waitTime);

            data.addDimensionData(DataDimension.PROGRAM, rs.getString("PROGNAME"), waitTime);
            data.addDimensionData(DataDimension.MACHINE, rs.getString("MACHNAME"), waitTime);
            data.addDimensionData(DataDimension.DBUSER, rs.getString("DBUSERNAME"), waitTime);
        }

        FileDetailTabDataImpl getData() {
            return data;
        }
    }


}
