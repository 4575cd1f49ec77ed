package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.utils.ShapeProvider;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.metrics.domain.MetricLayer;
import com.zaltadex.iwc.metrics.domain.MetricResolution;

import java.awt.Shape;

public class MetricLayerChartProperties extends MetricChartProperties {
	private static final Shape LEGEND_ITEM_MARKER = ShapeProvider.createCircle(8d);
	/**
	 * The 1000L literal makes the product long: 90 days is 7,776,000,000 ms, which overflows int.
	 */
	private static final long NINETY_DAYS_IN_MILLIS = 90 * 24 * 60 * 60 * 1000L;
	private static final long MILLIS_PER_DAY = 86400000L;

	private String metricCategory;
	private MetricLayer metricLayer;
	private MetricResolution metricResolution;
	private Long deviceId;

	/**
	 * Constructs chart properties whose time range is derived from the database's detailed data date range.
	 * @param database
	 * @param metricCategory
	 * @param metricLayer
	 * @param metricResolution
	 */
	public MetricLayerChartProperties(MonitoredDatabase database, String metricCategory,
			MetricLayer metricLayer, MetricResolution metricResolution) {
		super(database);
		setMetricCategory(metricLayer, metricCategory); 
		this.metricLayer = metricLayer;
		this.metricResolution = metricResolution;
		//get the detailed data date range of the database
		long[] detailedDataDateRange = database.getDetailedDataDateRange();
		long uiStartTime = detailedDataDateRange[0];
		long uiEndTime = detailedDataDateRange[1];
		//default the dates so that the charts don't display roughly the ENTIRE epoch of milliseconds
		long startTime;
		long endTime;
		// Data exists only when the start is positive and the end is after it; the end is pushed
		// one day later so the last day is included.
		if(uiStartTime > 0 && uiEndTime > uiStartTime){//use the time range when data exists
			startTime = uiStartTime;
			endTime = uiEndTime + MILLIS_PER_DAY;

			//check if this is a large amount of data
			if(uiEndTime - uiStartTime > NINETY_DAYS_IN_MILLIS){//too big, display the last 90 days' worth of data
				//start at the first monitored day within the last 90 days
				MonitoredDay previousMonitoredDay = database.getFirstMonitoredDaySince(uiEndTime - NINETY_DAYS_IN_MILLIS);
				if(previousMonitoredDay != null){
					// The day count is rounded down and 1 is added, then it is stepped back from
					// endTime and snapped to midnight. A monitored day 89.5 days before uiEndTime
					// gives 90 days before endTime.
					startTime = DateTimeUtils.getTimeAtMidnight(endTime - MILLIS_PER_DAY * ((int)((uiEndTime - previousMonitoredDay.getTime()) / MILLIS_PER_DAY) + 1));
				}
			}   
			//use daily resolution for ranges longer than 10 days
			long timeRange = endTime - startTime;
			// Integer division: exactly 10 days, or just under 11, keeps the requested resolution.
			if(timeRange / MILLIS_PER_DAY > 10){
				this.metricResolution = MetricResolution.DAILY;        
			}
		} else if(uiStartTime == 0){//no data exists: default to today
			startTime = DateTimeUtils.getTimeAtMidnight(System.currentTimeMillis());
			endTime = startTime + MILLIS_PER_DAY;
		} else {//there is only one day's worth of data
			startTime = uiStartTime;
			endTime = startTime + MILLIS_PER_DAY;			
		}
	    setTimeRange(startTime, endTime);
	    // Runs on every path, after the daily override, so any range picks up the ten-minute
	    // resolution check.
	    this.metricResolution = MetricResolution.validateTenMinuteResolution(this.metricResolution, startTime, endTime);
		initializeChartAttributes();
	}
	
	// no metric category specified
	public MetricLayerChartProperties(MonitoredDatabase database, MetricLayer metricLayer,
			MetricResolution metricResolution, long startTime, long endTime) {
		this(database, null, metricLayer, metricResolution, startTime, endTime);
	}
	
	public MetricLayerChartProperties(MonitoredDatabase database, String metricCategory,
			MetricLayer metricLayer, MetricResolution metricResolution, long startTime, long endTime) {
		super(database, startTime, endTime);
		setMetricCategory(metricLayer, metricCategory); 
		this.metricLayer = metricLayer;
		this.metricResolution = MetricResolution.validateTenMinuteResolution(metricResolution, startTime, endTime);
		initializeChartAttributes();
	}

	private void initializeChartAttributes() {
		ChartAttributes chartAttributes = this.getChartAttributes();
		chartAttributes.setDefaultChartStyle(ChartStyle.LINES_AND_MARKERS);
		chartAttributes.setLegendItemShape(LEGEND_ITEM_MARKER);
		chartAttributes.setDefaultLineWidth(2f);
		// The start is moved back 1 ms, as in SingleMetricChartProperties, likely so a point
		// exactly at startTime sits inside the axis.
		chartAttributes.setFixedDateAxisRange(this.getStartTime() - 1, this.getEndTime());
		chartAttributes.setChartPadding(0d, 40d, 0d, 0d);		
		chartAttributes.setShowValueAxes(false);
	}

	@Override
	public boolean isSingleMetricChart() {
		return false;
	}
	
	//the "Disk" category on the storage layer is shown as "Disk Device"
	private void setMetricCategory(MetricLayer metricLayer, String metricCategory){
		if("Disk".equals(metricCategory) && metricLayer == MetricLayer.STORAGE) {
			this.metricCategory = "Disk Device";
		} else {
			this.metricCategory = metricCategory; 	
		}
	}
	
	public String getMetricCategory(){
		return this.metricCategory;
	}
	
	public MetricLayer getMetricLayer(){
		return this.metricLayer;
	}

	@Override
	public String getChartDescription() {
		// Throws NullPointerException if metricLayer is null.
		return this.metricLayer.getDescription() + " Layer Resources";
	}
	
	public MetricResolution getMetricResolution() {
		return this.metricResolution;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public Long getDeviceId() {
		return this.deviceId;
	}

}
