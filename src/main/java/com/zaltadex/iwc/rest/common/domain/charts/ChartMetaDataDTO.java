package com.zaltadex.iwc.rest.common.domain.charts;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.jetbrains.annotations.Nullable;

/**
 * DTO for a chart's meta data.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ChartMetaDataDTO {

    private String id;
    private String title;
    private long granularityInterval;
    private Double chartTotalWaitTime;
    private Integer expandThreshold;
    private boolean disabled;

    @Nullable
    private String disabledReason;

    private boolean collectionEnabled;
    private String metricDisplayId;

    /**
     * Returns the unique ID of the chart.
     *
     * @return The chart ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the chart ID.
     *
     * @param id The new ID.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the chart title.
     *
     * @return The title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the chart title.
     *
     * @param title The new title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the data granularity interval in milliseconds.
     *
     * @return The granularity interval.
     */
    public long getGranularityInterval() {
        return granularityInterval;
    }

    /**
     * Sets the data granularity interval.
     *
     * @param seconds The granularity in seconds.
     */
    public void setGranularityInterval(long seconds) {
        // The input is seconds, but the stored and returned value is milliseconds. For example, 60
        // becomes 60000, so passing milliseconds would scale the value by 1000 twice.
        this.granularityInterval = seconds * 1000;
    }

    /**
     * Returns the chart's total wait time if applicable.
     *
     * @return The total wait time or {@code null} if N/A.
     */
    public Double getChartTotalWaitTime() {
        return chartTotalWaitTime;
    }

    /**
     * Sets the chart's total wait time.
     *
     * @param chartTotalWaitTime The total wait time.
     */
    public void setChartTotalWaitTime(Double chartTotalWaitTime) {
        this.chartTotalWaitTime = chartTotalWaitTime;
    }

    /**
     * Returns the chart's expand threshold if applicable.
     *
     * @return The expand threshold.
     */
    public Integer getExpandThreshold() {
        return expandThreshold;
    }

    /**
     * Sets the chart's expand threshold.
     *
     * @param expandThreshold The expand threshold.
     */
    public void setExpandThreshold(Integer expandThreshold) {
        this.expandThreshold = expandThreshold;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Nullable
    public String getDisabledReason() {
        return disabledReason;
    }

    public void setDisabledReason(@Nullable String disabledReason) {
        this.disabledReason = disabledReason;
    }

    public boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    public void setCollectionEnabled(boolean collectionEnabled) {
        this.collectionEnabled = collectionEnabled;
    }

    public String getMetricDisplayId() {
        return metricDisplayId;
    }

    public void setMetricDisplayId(String metricDisplayId) {
        this.metricDisplayId = metricDisplayId;
    }

}
