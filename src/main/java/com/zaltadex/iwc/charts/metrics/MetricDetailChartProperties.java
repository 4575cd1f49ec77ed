/*
 * Configures a single-metric detail chart with a bold title, a larger value-axis label font, line
 * width 2 and full circle markers. It always shows the latest data, with tooltips on each data
 * point.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartShape;
import com.zaltadex.iwc.charts.ChartTextEntity;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;

import java.awt.Font;
import java.awt.Shape;

public class MetricDetailChartProperties extends SingleMetricChartProperties {
	
	private static final Font DEFAULT_TITLE_FONT = new Font(ChartAttributes.getDefaultFontName(), Font.BOLD, 14);	
	private static final Font DEFAULT_VALUE_AXIS_LABEL_FONT = new Font(ChartAttributes.getDefaultFontName(), Font.PLAIN, 12);
	private static final Font DEFAULT_DATE_AXIS_TICK_LABEL_FONT = new Font(ChartAttributes.getDefaultFontName(), Font.PLAIN, 10);

	public MetricDetailChartProperties(MonitoredDatabase database, MetricInstance metricInstance, long startTime,
			long endTime) {
		// The true argument sets showLatest; tooltips are switched on after the superclass
		// constructor has already applied initChartAttributes.
		super(database, metricInstance, startTime, endTime, true);
		this.setShowDataPointTooltips(true);
	}

	@Override
	protected void initChartAttributes() {
		ChartAttributes chartAttributes = this.getChartAttributes();
		chartAttributes.setTextEntityFont(ChartTextEntity.TITLE, DEFAULT_TITLE_FONT);
		chartAttributes.setTextEntityFont(ChartTextEntity.NONVALUE_AXIS_TICK_LABEL, DEFAULT_DATE_AXIS_TICK_LABEL_FONT);
		chartAttributes.setTextEntityFont(ChartTextEntity.VALUE_AXIS_LABEL, DEFAULT_VALUE_AXIS_LABEL_FONT);
		chartAttributes.setDefaultLineWidth(2f);		
	}

	@Override
	public Shape getMetricShape() {
		return ChartShape.CIRCLE;
	}
	
}
