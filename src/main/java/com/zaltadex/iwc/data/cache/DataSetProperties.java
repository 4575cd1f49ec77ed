/*
 * Describes one cached data set: its id, request hash, database scope, time window, dimensions and
 * data type, plus timestamps used for expiry and access tracking. It is built either from a live
 * request by the package-private constructor, or through the no-arg constructor and setters, where
 * setHash parses the pipe-delimited hash to restore repository, database, time range and type. For
 * trend data with no single database, both paths take the list of database ids from the trend
 * chart's series dimension or its multi-database support. Dimensions are stored as int ids and
 * turned back into DataDimension on every read.
 */
package com.zaltadex.iwc.data.cache;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSetProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSetProperties.class);

    private String id;
    private String hash;
    private String repositoryId;
    private String databaseId;
    private String[] databaseIds;
    private long startTime;
    private long endTime;
    private long creationTime;
    private long lastPublishTime;
    private long lastAccessedTime;
    private int primaryDimensionId;
    private int secondaryDimensionId;
    private DataDimensionDataSetType dataType;
    private TrendDataGranularity trendDataGranularity;
    private DataValueType dataValueType;
    /**
     * Stays true for objects made by the no-arg constructor unless setCanExpire changes it.
     */
    private boolean canExpire = true;

    public DataSetProperties() {
    }

    /**
     * creationTime and lastAccessedTime come from one clock read, so they start equal;
     * repositoryId is always "1" on this path.
     */
    DataSetProperties(String id, DataDimensionDataRequest request){
        this.id = id;
        this.hash = request.getRequestHash();
        this.repositoryId = "1";
        this.databaseId = request.getDatabaseId();
        this.startTime = request.getStartTime();
        this.endTime = request.getEndTime();
        this.lastPublishTime = request.getLastDataPublishTime();
        this.lastAccessedTime = System.currentTimeMillis();
        this.creationTime = this.lastAccessedTime;
        this.primaryDimensionId = request.getPrimaryDimension().toInt();
        this.secondaryDimensionId = request.getSecondaryDimension().toInt();
        // True only when data was last published before the end of the requested window. For
        // example, publish 1000 and end 2000 give true, while publish 2000 and end 2000 give
        // false.
        this.canExpire = this.lastPublishTime < this.endTime;
        this.dataType = request.getDataSetType();
        this.dataValueType = request.getDataValueType();
        if(dataType == DataDimensionDataSetType.TREND){
            // Any request whose data set type is TREND must be a TrendDataRequest, or this cast
            // throws ClassCastException.
            TrendDataRequest trendRequest = (TrendDataRequest) request;
            trendDataGranularity = trendRequest.getGranularity();
            if(databaseId == null){
                // A database series uses the user-defined parameter ids, and otherwise a
                // multi-database chart uses the request's database ids. In any other case
                // databaseIds stays null.
                if(trendRequest.getTrendChartType().getSeriesDimension() == DataDimension.DATABASE_INSTANCE){
                    databaseIds = trendRequest.getUserDefinedParameterIds();
                } else if(trendRequest.getTrendChartType().supportsMultipleDatabases()){
                    databaseIds = trendRequest.getDatabaseIds();
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
        // Parsing runs at once and overwrites repositoryId, databaseId, the time range and
        // dataType, so the hash must be well-formed before it is set.
        parseHash();
    }

    /**
     * Fields are read by position: 1 repository, 2 database (empty becomes null), 3 trend chart
     * int, 4 start, 5 end, 6 data type, 15 '~'-joined ids, 17 ','-joined ids. Missing early fields
     * or non-numeric times throw to the caller, because only the trend branch is inside the try.
     * String.split drops trailing empty fields, so index 15 or 17 can be absent.
     */
    private void parseHash() {
        String[] params = this.hash.split("\\|");
        this.repositoryId = params[1];
        this.databaseId = (params[2].isEmpty() ? null : params[2]);
        this.startTime = Long.valueOf(params[4]);
        this.endTime = Long.valueOf(params[5]);
        this.dataType = DataDimensionDataSetType.fromString(params[6]);
        if (dataType == DataDimensionDataSetType.TREND && databaseId == null) {
            try {
                TrendChart trendChartType = TrendChart.fromInt(Integer.parseInt(params[3]));
                if(trendChartType.getSeriesDimension() == DataDimension.DATABASE_INSTANCE){
                    if (!params[15].isEmpty()) {
                        databaseIds = params[15].split("~");
                    }
                } else if(trendChartType.supportsMultipleDatabases()) {
                    if (!params[17].isEmpty()) {
                        databaseIds = params[17].split(",");
                    }
                }
                // dataValueType is restored only on this trend path with no single database, and
                // trendDataGranularity is never restored by parsing. An exception on an earlier
                // line skips this assignment.
                dataValueType = trendChartType.getDataValueType();
            } catch (Exception e) {
                // Failures here are only logged, leaving databaseIds and dataValueType as they
                // were.
                LOGGER.warn("Error attempting to parse database IDs from dataset: {}", e.toString());
            }
        }
    }

    public DataDimensionDataSetType getDataType() {
        return dataType;
    }

    public DataValueType getDataValueType() {
        return dataValueType;
    }

    public TrendDataGranularity getTrendDataGranularity() {
        return trendDataGranularity;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public String[] getDatabaseIds() {
        return databaseIds;
    }

    /**
     * True when either dimension is SQL.
     */
    public boolean containsSqlDimensionData() {
        return getPrimaryDimension() == DataDimension.SQL || getSecondaryDimension() == DataDimension.SQL;
    }

    public boolean containsDriveDimensionData() {
        return getPrimaryDimension() == DataDimension.DRIVE || getSecondaryDimension() == DataDimension.DRIVE;
    }

    public DataDimension getPrimaryDimension() {
        return DataDimension.fromInt(primaryDimensionId);
    }

    public void setPrimaryDimensionId(int primaryDimensionId) {
        this.primaryDimensionId = primaryDimensionId;
    }

    public DataDimension getSecondaryDimension() {
        return DataDimension.fromInt(secondaryDimensionId);
    }

    public void setSecondaryDimensionId(int secondaryDimensionId) {
        this.secondaryDimensionId = secondaryDimensionId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getLastPublishTime() {
        return lastPublishTime;
    }

    public void setLastPublishTime(long lastPublishTime) {
        this.lastPublishTime = lastPublishTime;
    }

    public boolean getCanExpire() {
        return canExpire;
    }

    public void setCanExpire(boolean canExpire) {
        this.canExpire = canExpire;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public void setLastAccessedTime(long lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    /**
     * Stamps the current time as the last access.
     */
    public void accessed() {
        this.lastAccessedTime = System.currentTimeMillis();
    }
}
