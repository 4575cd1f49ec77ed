package com.zaltadex.iwc.reports;

import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.metrics.MetricReportChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.trends.MetricTrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;

/**
 * A Report on available Metric data
 *
 */
public class MetricReport extends AbstractReport {
	
	/** Current Metric settings and rendered properties for this Report. */
    private MetricReportChartProperties chartProperties = new MetricReportChartProperties(this);

    /**
     * @param database - the target Database
     */
    public MetricReport(MonitoredDatabase database) {
        super(database.getRepository(), database);
        // Tooltips on data points are on by default for every metric report.
        this.chartProperties.setShowDataPointTooltips(true);
    }

    /**
     * @param database - target Database
     * @param id - Report ID
     * @param name - Report Name
     * @param description - Report Description
     */
    public MetricReport(MonitoredDatabase database, String id, String name, String description) {
    	// Delegates to the single-argument constructor so chart defaults are applied before the ID
    	// and texts.
    	this(database);
    	setId(id);
    	setName(name);
    	setDescription(description);
    }
    
    /* (non-Javadoc)
	 * @see com.zaltadex.iwc.reports.Report#getReportType()
	 */
    @Override
	public ReportType getReportType() {
		return ReportType.METRIC;
	}
    
    /* (non-Javadoc)
	 * @see com.zaltadex.iwc.reports.Report#getDataValueType()
	 */
    @Override
	public DataValueType getDataValueType() {
		return DataValueType.METRIC;
	}

    /* (non-Javadoc)
	 * @see com.zaltadex.iwc.reports.Report#getChartProperties()
	 */
    @Override
	public ChartProperties getChartProperties() {
		return chartProperties;
	}
    
    /**
     * @return the Metric chart properties of this Report
     */
    public MetricReportChartProperties getTrendChartProperties() {
        return chartProperties;
    }

    /* (non-Javadoc)
	 * @see com.zaltadex.iwc.reports.Report#getTrendChartType()
	 */
    @Override
	public TrendChart getTrendChartType() {
		return TrendChart.RESOURCE_METRIC;
	}

    /**
     * @return the Metric Instance this Report is rendering
     */
    public MetricInstance getMetricInstance() {
        // Null until setMetric has been called.
        return chartProperties.getMetricInstance();
    }

    /* (non-Javadoc)
	 * @see com.zaltadex.iwc.reports.Report#getTemporalProperties()
	 */
    @Override
    public MetricTrendDataTemporalProperties getTemporalProperties() {
        return chartProperties.getTemporalProperties();
    }

    /**
     * Not supported; time ranges are set via the temporal properties.
     */
	public void setTimeRange(long beginTime, long endTime) {
    	// Always throws; callers must set the range through getTemporalProperties.
    	throw new UnsupportedOperationException("MetricReport time ranges are set via TrendDataTemporalProperties");
    }

    /**
     * Sets the Metric Instance for this Report.
     * @param metric - the Metric to report on
     */
	public void setMetric(MetricInstance metric) {
		chartProperties.setMetricInstance(metric);
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.iwc.reports.Report#isCustomReport()
	 */
	@Override
	public boolean isCustomReport() {
		// Metric reports always count as user-defined.
		return true;
	}
	
	
}
