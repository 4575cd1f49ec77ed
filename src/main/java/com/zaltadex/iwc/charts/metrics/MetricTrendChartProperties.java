/*
 * Configures a single-metric trend chart that is 700 by 150 by default, or 900 by 180 when large
 * size is requested, with tooltips on data points and no alarm level. The constructor that takes
 * only a database leaves the metric instance null and the time range at 0.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.ChartTextEntity;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;

import java.awt.Font;

public class MetricTrendChartProperties extends SingleMetricChartProperties {
	
	private static final ChartSize LARGE_CHART_SIZE = ChartSize.getCustomSize(900, 180);
	private static final ChartSize SMALL_CHART_SIZE = ChartSize.getCustomSize(700, 150);
	private static final Font DEFAULT_TITLE_FONT = new Font(ChartAttributes.getDefaultFontName(), Font.BOLD, 14);
	private static final Font DEFAULT_TICK_LABEL_FONT = new Font(ChartAttributes.getDefaultFontName(), Font.PLAIN, 12);
	
	public MetricTrendChartProperties(MonitoredDatabase database, MetricInstance metricInstance, 
			long startTime, long endTime) {
		// Uses the normal size.
		this(database, metricInstance, startTime, endTime, false);
	}
	
	/**
	 * Create properties for a trend chart, using either normal size or large size
	 * 
	 * @param database
	 * @param metricInstance
	 * @param startTime
	 * @param endTime
	 * @param isLargeSize use large size chart (900 x 180)
	 */
	public MetricTrendChartProperties(MonitoredDatabase database, MetricInstance metricInstance, 
			long startTime, long endTime, boolean isLargeSize) {
		// The superclass constructor runs initChartAttributes, which sets the small size, so the
		// large size must be applied afterward to replace it. isLargeSize is not passed on as
		// showLatest, so showLatest stays false.
		super(database, metricInstance, startTime, endTime);
		if(isLargeSize){
			this.getChartAttributes().setChartSize(LARGE_CHART_SIZE);
		}
		this.setShowDataPointTooltips(true);
	}
	
	public MetricTrendChartProperties(MonitoredDatabase database) {
		// Leaves data point tooltips off, unlike the other constructors.
		super(database);
	}
	
	@Override
	protected void initChartAttributes() {
		ChartAttributes chartAttributes = this.getChartAttributes();
		chartAttributes.setChartSize(SMALL_CHART_SIZE);
		chartAttributes.setTextEntityFont(ChartTextEntity.TITLE, DEFAULT_TITLE_FONT);
		chartAttributes.setTextEntityFont(ChartTextEntity.NONVALUE_AXIS_TICK_LABEL, DEFAULT_TICK_LABEL_FONT);
		chartAttributes.setTextEntityFont(ChartTextEntity.NONVALUE_AXIS_LABEL, DEFAULT_TICK_LABEL_FONT);
		chartAttributes.setDefaultLineWidth(2f);		
	}
	
	public void setMetricResourceDetailId(String instanceId) {
	}
	
	@Override
	public boolean showAlarmLevel() {
		return false;
	}

}
