/*
 * Configures a large trend chart for mail with optional baselines, and turns off data point
 * tooltips, the alarm level, the title tooltip and the plot area tooltip.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;

public class MetricMailChartProperties extends MetricTrendChartProperties {

	public MetricMailChartProperties(MonitoredDatabase database, MetricInstance metricInstance,
			long startTime, long endTime, boolean includeBaselines) {
		super(database, metricInstance, startTime, endTime, true);
		this.setShowDataPointTooltips(false);
		// Runs after the superclass has set the metric and the time range, which
		// getBaselinesAllowed checks.
		this.setIncludeBaselineData(includeBaselines);
	}

	@Override
	public boolean showAlarmLevel() {
		return false;
	}
	
	@Override
	public boolean showTitleTooltip() {
		return false;
	}
	
	@Override
	public boolean showPlotAreaTooltip() {
		return false;
	}
	
}
