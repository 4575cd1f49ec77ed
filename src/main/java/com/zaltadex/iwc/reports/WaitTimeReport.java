/*
 * Base for wait-time trend reports: each instance owns one TrendChartProperties built from the
 * repository, database and trend chart type. The chart type, data value type and temporal settings
 * are all read back from that object. The display constructor also sets click actions and a large
 * chart size, while the other constructors leave those at the properties' defaults.
 */
package com.zaltadex.iwc.reports;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

public abstract class WaitTimeReport
        extends AbstractReport {

    private final TrendChartProperties chartProperties;

    /**
     * When isForReportDisplay is true, chart markers use the default action and category labels
     * drill down to the category. The chart size is set to REPORT_LARGE in both cases, but only by
     * this constructor.
     */
    public WaitTimeReport(Repository repository, MonitoredDatabase database, TrendChart trendChartType,
            boolean isForReportDisplay) {
        super(repository, database);
        this.chartProperties = new TrendChartProperties(repository, database, trendChartType);

        if (isForReportDisplay) {
            this.chartProperties.setChartMarkerClickAction(ChartItemClickAction.DEFAULT_ACTION);
            this.chartProperties.setCategoryLabelClickAction(ChartItemClickAction.DRILLDOWN_TO_CATEGORY);
        }
        chartProperties.getChartAttributes().setChartSize(ChartSize.REPORT_LARGE);
    }

    /**
     * Builds the chart properties without click actions or an explicit chart size.
     */
    public WaitTimeReport(Repository repository, MonitoredDatabase database, TrendChart trendChartType) {
        super(repository, database);
        this.chartProperties = new TrendChartProperties(repository, database, trendChartType);
    }

    public WaitTimeReport(String id, String name, String description, Repository repository,
            MonitoredDatabase database, TrendChart trendChartType) {
        // Delegating first creates the chart properties, so the id, name and description are set
        // on a fully built report.
        this(repository, database, trendChartType);

        setId(id);
        setName(name);
        setDescription(description);
    }

    @Override
    public ReportType getReportType() {
        return ReportType.WAITTIME;
    }

    @Override
    public DataValueType getDataValueType() {
        // The value type comes from the trend chart type held in the chart properties, so it
        // changes if those properties carry a different chart type.
        return getTrendChartType().getDataValueType();
    }

    @Override
    public ChartProperties getChartProperties() {
        // Returns the same object as getTrendChartProperties, typed as the general
        // ChartProperties.
        return chartProperties;
    }

    public TrendChartProperties getTrendChartProperties() {
        return chartProperties;
    }

    @Override
    public TrendDataTemporalProperties getTemporalProperties() {
        return chartProperties.getTemporalProperties();
    }

    @Override
    public TrendChart getTrendChartType() {
        return chartProperties.getTrendChartType();
    }


    /**
     * Returns the chart description, prefixed with the report name if one is set.
     */
    public String getChartDescription() {
        // Example: with name "Daily" and chart description "Wait time" the result is "Daily: Wait
        // time". When StringUtils.hasText rejects the name, the bare chart description is
        // returned.
        String chartDescription = chartProperties.getChartDescription();
        if (StringUtils.hasText(getName())) {
            return getName() + ": " + chartDescription;
        }
        return chartDescription;
    }

}
