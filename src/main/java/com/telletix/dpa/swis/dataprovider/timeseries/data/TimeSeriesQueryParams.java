/*
 * Mutable holder for one time-series query. The ids and window come from the request, while
 * categoryName, metricName and dimension are set separately once the metric is resolved. No field
 * is checked or defaulted here, so every getter returns null until its setter runs.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.data;

import com.zaltadex.iwc.data.NormalizedDataDimension;

import java.time.ZonedDateTime;

/**
 * The time series a query asks for: the database, the category and metric ids given in the query,
 * the time window, and the names and dimension of the metric they resolve to.
 */
public class TimeSeriesQueryParams {
    /**
     * Boxed Integer, so an absent database id stays null rather than 0.
     */
    private Integer databaseId;
    private String categoryId;
    private String metricId;
    /**
     * Nothing here checks that startTime precedes endTime; both are stored as given, with their
     * zones.
     */
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    private String categoryName;
    private String metricName;
    private NormalizedDataDimension dimension;

    public Integer getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Integer databaseId) {
        this.databaseId = databaseId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getMetricId() {
        return metricId;
    }

    public void setMetricId(String metricId) {
        this.metricId = metricId;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(ZonedDateTime endTime) {
        this.endTime = endTime;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public NormalizedDataDimension getDimension() {
        return dimension;
    }

    public void setDimension(NormalizedDataDimension dimension) {
        this.dimension = dimension;
    }

    /**
     * Prints the resolved names and dimension as well as the ids, so logging before resolution
     * shows them as null. String fields are wrapped in apostrophes, so an absent one prints as
     * 'null'.
     */
    @Override
    public String toString() {
        return "TimeSeriesQueryParams{databaseId=" + databaseId + ", categoryId='" + categoryId + "', metricId='" + metricId
                + "', startTime=" + startTime + ", endTime=" + endTime + ", categoryName='" + categoryName + "', metricName='" + metricName
                + "', dimension=" + dimension + '}';
    }
}
