/*
 * Holds the definition of one time series: database, category and metric identity and display
 * texts, value range, aggregation, units, dimension, the service adapter that fetches its data,
 * chart type and visibility. Lombok generates a getter for every field and a no-argument
 * constructor. Each setter returns the same instance, so a definition can be built in one chained
 * expression. The copy constructor gives a separate instance whose setters leave the source
 * unchanged.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.definition;

import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.telletix.dpa.swis.dataprovider.timeseries.data.ITimeSeriesServiceAdapter;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class TimeSeries {
    private Integer databaseId;

    private String categoryId;
    private String categoryName;
    private String categoryDisplayName;
    private String metricId;
    private String metricName;
    private String metricDisplayName;

    /**
     * Additional information about the metric.
     */
    private String subtitle;

    /**
     * Both stay 0 until set.
     */
    private int minValue;
    private int maxValue;

    /**
     * These defaults apply to instances made by the no-argument constructor; the copy constructor
     * replaces them with the source's values, including null.
     */
    private String defaultAggregation = "SUM";
    private String units = "seconds";

    private NormalizedDataDimension dimension;

    private ITimeSeriesServiceAdapter serviceAdapter;

    /**
     * May stay null; the definition data provider reports a null chart type as the UNDEFINED name.
     */
    private ChartType chartType;

    private boolean hidden;

    /**
     * Copies every field one by one; the service adapter and dimension are shared references, not
     * copies. A new field must be added here too, or copies carry its default instead of the
     * source's value.
     */
    public TimeSeries(TimeSeries series) {
        databaseId = series.databaseId;
        categoryId = series.categoryId;
        categoryName = series.categoryName;
        categoryDisplayName = series.categoryDisplayName;
        metricId = series.metricId;
        metricName = series.metricName;
        metricDisplayName = series.metricDisplayName;
        subtitle = series.subtitle;
        minValue = series.minValue;
        maxValue = series.maxValue;
        defaultAggregation = series.defaultAggregation;
        units = series.units;
        dimension = series.dimension;
        serviceAdapter = series.serviceAdapter;
        chartType = series.chartType;
        hidden = series.hidden;
    }

    /**
     * Like every setter below, stores the value and returns this for chaining; nothing is
     * validated, so null is accepted for each object field.
     */
    public TimeSeries setDatabaseId(Integer databaseId) {
        this.databaseId = databaseId;
        return this;
    }

    public TimeSeries setCategoryId(String categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public TimeSeries setDimension(NormalizedDataDimension dimension) {
        this.dimension = dimension;
        return this;
    }

    public TimeSeries setCategoryName(String categoryName) {
        this.categoryName = categoryName;
        return this;
    }

    public TimeSeries setCategoryDisplayName(String categoryDisplayName) {
        this.categoryDisplayName = categoryDisplayName;
        return this;
    }

    public TimeSeries setMetricId(String metricId) {
        this.metricId = metricId;
        return this;
    }

    public TimeSeries setMetricName(String metricName) {
        this.metricName = metricName;
        return this;
    }

    public TimeSeries setMetricDisplayName(String metricDisplayName) {
        this.metricDisplayName = metricDisplayName;
        return this;
    }

    public TimeSeries setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public TimeSeries setMinValue(int minValue) {
        this.minValue = minValue;
        return this;
    }

    public TimeSeries setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public TimeSeries setDefaultAggregation(String defaultAggregation) {
        this.defaultAggregation = defaultAggregation;
        return this;
    }

    public TimeSeries setUnits(String units) {
        this.units = units;
        return this;
    }

    public TimeSeries setServiceAdapter(ITimeSeriesServiceAdapter serviceAdapter) {
        this.serviceAdapter = serviceAdapter;
        return this;
    }

    public TimeSeries setChartType(ChartType chartType) {
        this.chartType = chartType;
        return this;
    }

    public TimeSeries setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }
}
