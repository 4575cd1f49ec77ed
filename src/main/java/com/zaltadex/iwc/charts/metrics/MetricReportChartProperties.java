/*
 * Chart properties for a metric report whose time window comes from a temporal-properties helper
 * instead of the stored range. The resolution is the one the user set or, when none is set, one
 * derived from that window, and changing it notifies the helper.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.iwc.data.TrendDataUtils;
import com.zaltadex.iwc.data.trends.MetricTrendDataTemporalProperties;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.reports.MetricReport;

public class MetricReportChartProperties extends MetricTrendChartProperties  {
	private MetricReport report;
	private MetricResolution resolution = MetricResolution.UNKNOWN;
	/**
	 * Created after the superclass constructor returns but before report is assigned, so the
	 * helper receives this while report is still null.
	 */
	private MetricTrendDataTemporalProperties temporalProperties = new MetricTrendDataTemporalProperties(this);

	public MetricReportChartProperties(MetricReport report) {
		super(report.getDatabase());
		this.report = report;
	}

	public MetricReport getReport() {
		return report;
	}

	public MetricTrendDataTemporalProperties getTemporalProperties() {
		return this.temporalProperties;
	}
	
	@Override
	public long getStartTime() {
		return this.temporalProperties.getStartTime();
	}
	
	@Override
	public long getEndTime() {
		return this.temporalProperties.getEndTime(); 
	}
	
	@Override
	public MetricResolution getResolution() {
		if (this.resolution == null || this.resolution == MetricResolution.UNKNOWN) {
			// Adds 1000 ms to the end before deriving a resolution when none is specified.
			return TrendDataUtils.determineMetricResolution(this.getStartTime(), this.getEndTime() + 1000L);
		} else {
			return this.resolution;
		}
	}
	
	/**
	 * This will return UNKNOWN if the resolution is not specified by the user.
	 * @return the specified resolution, or UNKNOWN
	 */
	public MetricResolution getSpecifiedResolution() {
		return this.resolution == null ? MetricResolution.UNKNOWN : this.resolution;
	}
	
	public void setResolution(MetricResolution metricResolution) {
		// Only a different value triggers resolutionChanged.
		if (this.resolution != metricResolution) {
			this.resolution = metricResolution;
			this.temporalProperties.resolutionChanged();
		}
	}
}
