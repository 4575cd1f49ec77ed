/*
 * Configures a compact single-metric chart for a dashboard: a fixed small size, smaller fonts, no
 * legend, no tick labels on the time axis, and a time-axis label showing the start and end clock
 * times. It always shows the latest data and requests no events. setMetricResourceDetailId makes
 * the title and the plot area link to a resource-detail JavaScript call.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartShape;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.ChartTextEntity;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.metrics.domain.MetricInstance;

import java.awt.Font;
import java.awt.Shape;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MetricDashboardChartProperties extends SingleMetricChartProperties {
	
	private static final ChartSize DEFAULT_CHART_SIZE = ChartSize.getCustomSize(245, 120);
	private static final Font DEFAULT_TITLE_FONT = new Font(ChartAttributes.getDefaultFontName(), Font.PLAIN, 12);
	private static final Font DEFAULT_TICK_LABEL_FONT = new Font(ChartAttributes.getDefaultFontName(), Font.PLAIN, 10);
	
	public MetricDashboardChartProperties(MonitoredDatabase database, MetricInstance metricInstance, 
			long startTime, long endTime) {
		// Passing true sets showLatest; the event request type is set only after the superclass
		// constructor has already run initChartAttributes.
		super(database, metricInstance, startTime, endTime, true);
		setEventRequestType(EventRequestType.NONE);
	}
	
	@Override
	protected void initChartAttributes() {
		ChartAttributes chartAttributes = this.getChartAttributes();
		chartAttributes.setChartSize(DEFAULT_CHART_SIZE);
		chartAttributes.setTextEntityFont(ChartTextEntity.TITLE, DEFAULT_TITLE_FONT);
		chartAttributes.setTextEntityFont(ChartTextEntity.NONVALUE_AXIS_TICK_LABEL, DEFAULT_TICK_LABEL_FONT);
		chartAttributes.setTextEntityFont(ChartTextEntity.NONVALUE_AXIS_LABEL, DEFAULT_TICK_LABEL_FONT);
		chartAttributes.setShowNonValueAxisTickLabels(false);
		chartAttributes.setDefaultLineWidth(2f);
		chartAttributes.setShowLegend(false);
		chartAttributes.setTimeSeriesAxisTickUnit(600);
		
		// The "h:mma" pattern gives labels such as "9:05AM to 5:30PM", using the default time zone
		// and locale.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mma");
		chartAttributes.setNonValueAxisLabel(simpleDateFormat.format(new Date(this.getStartTime())) + 
			" to " + simpleDateFormat.format(new Date(this.getEndTime())));
	}
	
	public void setMetricResourceDetailId(String instanceId) {
		// The id is escaped so that it always stays inside the JavaScript string literal.
		final String instanceURL = "javascript:resourceDetail('" + escapeJsString(instanceId) + "')";
		getChartAttributes().getChartTitle().setTitleURL(instanceURL);		
		getChartAttributes().setPlotAreaURLText(instanceURL);
	}
	
	private static String escapeJsString(String value) {
		final String text = String.valueOf(value);
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c < 128 && (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	@Override
	public boolean showThresholds() {
		return false;
	}

	@Override
	public boolean showValueAxisLabel() {
		return false;
	}
	
	@Override
	public boolean showDataPointShapes() {
		return false;
	}

	@Override
	public Shape getMetricShape() {
		return ChartShape.CIRCLE_SMALL;
	}

	@Override
	public boolean getShowSamplingFrequency() {
		return false;
	}
	
}
