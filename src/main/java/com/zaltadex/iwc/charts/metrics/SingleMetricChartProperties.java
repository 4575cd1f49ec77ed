/*
 * Chart properties for a chart of one metric instance: they hold the instance, its color, device
 * details, baseline settings and product mode, plus flags that subclasses override to turn chart
 * elements on or off. The main constructor sets shared chart attributes, fixes the date axis to
 * the time range and then calls the initChartAttributes hook so subclasses can replace those
 * defaults. Setting the instance also picks the chart style and color for its metric name.
 * Baselines are kept only when getBaselinesAllowed agrees, which needs the instance and the time
 * range in place first.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartLegendPosition;
import com.zaltadex.iwc.charts.ChartOrientation;
import com.zaltadex.iwc.charts.ChartShape;
import com.zaltadex.iwc.charts.metrics.attributes.MetricChartAttributesProvider;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.domain.MetricSource;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;

public class SingleMetricChartProperties extends MetricChartProperties {
	
	private static final Paint DEFAULT_METRIC_PAINT = new Color(0, 0, 150);
	/**
	 * Seven days: 7 × 24 × 60 × 60 × 1000 = 604800000 ms.
	 */
	private static final long ONE_WEEK_IN_MILLIS = 604800000L;

	private MetricInstance metricInstance;
	/**
	 * Replaced by the color for the metric name whenever a non-null instance is set.
	 */
	private Paint metricPaint = DEFAULT_METRIC_PAINT;
	private boolean showDataPointTooltips = false;
	private boolean showLatest = false;
	private Long deviceId = null;
	private String deviceName = null;
	private boolean includeBaselines = false;
	private MetricBaselineDataSet baselineDataSet = null;
	private IgniteProduct productMode = IgniteProduct.PERFORMANCE;	

	public SingleMetricChartProperties(MonitoredDatabase database, MetricInstance metricInstance, 
			long startTime, long endTime) {
		this(database, metricInstance, startTime, endTime, false);
	}

	/**
	 * Leaves the instance null and the range at 0, so getMetricName, getChartDescription and
	 * getBaselinesAllowed throw NullPointerException until setMetricInstance is called.
	 */
	protected SingleMetricChartProperties(MonitoredDatabase database) {
		this(database, null, 0, 0, false);		
	}
	
	public SingleMetricChartProperties(MonitoredDatabase database, MetricInstance metricInstance, 
			long startTime, long endTime, boolean showLatest) {
		super(database, startTime, endTime);
		this.setMetricInstance(metricInstance);
		this.showLatest = showLatest;
		final ChartAttributes chartAttributes = this.getChartAttributes();
		chartAttributes.setValueAxisOrientation(ChartOrientation.VERTICAL);
		chartAttributes.setLegendPositition(ChartLegendPosition.BOTTOM);
		chartAttributes.setDefaultLineWidth(1.5f);
		// The axis starts one millisecond before startTime; for example, a range of 1000 to 5000
		// gives an axis from 999 to 5000.
		this.setFixedDateAxisRange(startTime - 1, endTime);
		// Called last so subclass settings, such as a line width of 2, replace the 1.5 set above;
		// subclass instance fields are not yet initialized when it runs.
		initChartAttributes();
	}

	protected void initChartAttributes() {
	}
	
	protected void setFixedDateAxisRange(long startTime, long endTime) {
		final ChartAttributes chartAttributes = this.getChartAttributes();
		chartAttributes.setFixedDateAxisRange(startTime, endTime);
	}

	@Override
	public boolean isSingleMetricChart() {
		return true;
	}
	
	@Override
	public String getChartDescription() {
		return this.metricInstance.getDisplayName();
	}
	
	public void setMetricInstance(MetricInstance metricInstance) {
		// A null instance is ignored, keeping any earlier instance, style and color.
		if (metricInstance != null) {
			this.metricInstance = metricInstance;
			this.getChartAttributes().setDefaultChartStyle(MetricChartAttributesProvider.getChartStyle(getMetricName()));
			this.metricPaint = MetricChartAttributesProvider.getChartColor(getMetricName());
		}
	}
	
	public void setProductMode(IgniteProduct mode) {
		productMode = mode;
	}
	
	public IgniteProduct getProductMode() {
		return productMode;
	}

	public MetricInstance getMetricInstance() {
		return this.metricInstance;
	}
	
	public String getMetricName() {
		return metricInstance.getMetricName().getName();
	}
	
	public void setDeviceInformation(Long deviceId, String deviceName) {
		this.deviceId = deviceId;
		this.deviceName = deviceName;
	}
	
	public Long getDeviceId() {
		return this.deviceId;
	}
	
	public String getDeviceName() {
		return this.deviceName;
	}
	
	public void setMetricPaint(Paint metricPaint) {
		this.metricPaint = metricPaint;
	}
	
	public Paint getMetricPaint() {
		return metricPaint;
	}
	
	public boolean showLatest() {
		return showLatest;
	}
	
	/**
	 * Determines if the alarm level should be displayed in the chart
	 */
	public boolean showAlarmLevel() {
		return true;
	}
	
	/**
	 * Determines if the appropriate alarm and warn threshold lines should be shown in the chart.
	 */
	public boolean showThresholds() {
		return true;
	}
	
	/**
	 * Determines if the value axis label in the chart should be displayed.
	 */
	public boolean showValueAxisLabel() {
		return true;
	}
	
	/**
	 * Determines if the title tooltip in the chart should be displayed.
	 */
	public boolean showTitleTooltip() {
		return true;
	}
	
	/**
	 * Determines if the plot area tooltip in the chart should be displayed.
	 */
	public boolean showPlotAreaTooltip() {
		return true;
	}

	public boolean showDataPointShapes() {
		return true;
	}

	public Shape getMetricShape() {
		return ChartShape.CIRCLE;
	}
	
	public long getTickUnitInterval() {
		return -1;
	}

	public int getTitleIconSize() {
		return 24;
	}
	
	public boolean getShowDataPointTooltips() {
		return this.showDataPointTooltips;
	}
	
	public void setShowDataPointTooltips(boolean showDataPointTooltips) {
		this.showDataPointTooltips = showDataPointTooltips;
	}

	public boolean getShowSamplingFrequency() {
		return true;
	}
	
	/**
	 * Returns null here; subclasses that know a resolution override it.
	 */
	public MetricResolution getResolution() {
		return null;
	}
	
	public boolean getIncludeBaselineData() {
		return this.includeBaselines;
	}
	
	public void setIncludeBaselineData(boolean includeBaselines) {
		// Stores true only when baselines are both requested and allowed, so a request made while
		// the range exceeds one week is stored as false and is not checked again if the range
		// later changes.
		if (includeBaselines && this.getBaselinesAllowed()) {
			this.includeBaselines = true;
		} else {
			this.includeBaselines = false;
		}
	}
	
	/**
	 * Allowed only for metrics whose source is the database and whose duration is at most one
	 * week; exactly 604800000 ms passes, one millisecond more does not.
	 */
	public boolean getBaselinesAllowed() {
		final boolean isDatabaseMetric = this.metricInstance.getMetricSource() == MetricSource.DATABASE;
		final boolean isDataTimespanShortEnoughForWeeklyBaselines = this.getDuration() <= ONE_WEEK_IN_MILLIS;
		return isDatabaseMetric && isDataTimespanShortEnoughForWeeklyBaselines;
	}
	
	public MetricBaselineDataSet getBaselineDataSet() {
		return this.baselineDataSet;
	}
	
	public void setBaselineDataSet(MetricBaselineDataSet baselineDataSet) {
		this.baselineDataSet = baselineDataSet;
	}
	
}
