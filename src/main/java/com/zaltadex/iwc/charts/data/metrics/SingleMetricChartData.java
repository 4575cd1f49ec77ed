package com.zaltadex.iwc.charts.data.metrics;

import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.ChartTextEntity;
import com.zaltadex.iwc.charts.ChartTitle;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.charts.data.ChartColorProvider;
import com.zaltadex.iwc.charts.data.ChartSeriesProperties;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.charts.markers.ThresholdIntervalMarker;
import com.zaltadex.iwc.charts.markers.ThresholdMarker;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartProperties;
import com.zaltadex.iwc.data.units.DataUnit;
import com.zaltadex.iwc.events.Event;
import com.zaltadex.iwc.events.EventCollection;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.icons.Icon;
import com.zaltadex.iwc.icons.IconImageProvider;
import com.zaltadex.iwc.metrics.domain.MetricBaselineData;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricSummaryType;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.utils.NumberUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Chart data for a single metric. This subclass adds specific annotations for a Metric chart
 *   * Warning and Critical threshold markers
 *   * Optional baseline data (average and percentiles)
 */
public class SingleMetricChartData extends MetricChartData
{
	private static final ChartColor BASELINE_FILL_COLOR = new ChartColor(220, 220, 220, 150);
	
	private SingleMetricChartProperties chartProperties;
	private MetricInstance metricInstance;
	private String metricTooltip;
	
	private boolean thresholdsDisplayed = false;
	private MetricThreshold warningThreshold;
	private MetricThreshold criticalThreshold;
	private double maxThresholdValue = 0.0;
	/**
	 * Starts at the largest double so that the first finite threshold minimum becomes the lowest.
	 */
	private double minThresholdValue = Double.MAX_VALUE;
	private AlarmLevel alarmLevel = AlarmLevel.NORMAL;
	private MetricResolution metricResolution;
	private String metricUnits;
	
	private DataUnit scalingDataUnit = null;
	
	private com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet baselineDataSet = null;
	private boolean baselinesDisplayed = false;
	
	/**
	 * Ids of the baseline series, used to tell metric series apart from the rest.
	 */
	List<Integer> nonMetricDataSeriesIds = new ArrayList<Integer>();
	
	/**
	 * Constructor for a single metric chart with data from a metric's data result
	 * @param chartProperties
	 * @param metricDataResult
	 */
	public SingleMetricChartData(SingleMetricChartProperties chartProperties, MetricDataResult metricDataResult)
	{
		this(chartProperties, metricDataResult, null, null);
	}
	
	
	/**
	 * Constructor for a single metric chart with data from a metric's data result
	 * @param chartProperties
	 * @param metricDataResult
	 * @param baselineDataSet
	 */
	public SingleMetricChartData(SingleMetricChartProperties chartProperties, MetricDataResult metricDataResult, MetricBaselineDataSet baselineDataSet)
	{
		this(chartProperties, metricDataResult, null, baselineDataSet);
	}

	/**
	 * Constructor for a single metric chart with data from a metric's data result
	 * @param chartProperties
	 * @param metricDataResult
	 * @param eventCollection
	 */
	public SingleMetricChartData(SingleMetricChartProperties chartProperties, MetricDataResult metricDataResult, EventCollection<? extends Event> eventCollection)
	{
		this(chartProperties, metricDataResult, eventCollection, null);
	}
	
	/**
	 * Constructor for a single metric chart with data from a metric's data result
	 * @param chartProperties
	 * @param metricDataResult
	 */
	public SingleMetricChartData(SingleMetricChartProperties chartProperties, 
						         MetricDataResult metricDataResult, 
						         EventCollection<? extends Event> eventCollection,
						         MetricBaselineDataSet baselineDataSet)
	{
		super(chartProperties.getChartAttributes(), chartProperties.getStartTime(), chartProperties.getEndTime());
		
		this.chartProperties = chartProperties;
		this.metricInstance = chartProperties.getMetricInstance();
		this.metricResolution = metricDataResult.getMetricResolution();
		this.metricUnits = this.metricInstance.getUnits();
		
		boolean eventCollectionEmpty = (eventCollection == null || eventCollection.getEvents().isEmpty());

	
		//--------------------------------------------------------------------------------
		// Chart Attributes
		//--------------------------------------------------------------------------------
		ChartAttributes chartAttributes = this.getChartAttributes();
		
		chartAttributes.setShowLegend(false);
		
		//--------------------------------------------------------------------------------
		// Add data points + threshold markers
		//--------------------------------------------------------------------------------
		addDataPoints(metricDataResult);
		// Order matters here. Thresholds are tested against series 0, so the data points must
		// already be added. The baselines, title tooltip and style code also depend on
		// thresholdsDisplayed and scalingDataUnit being set by this point.
		evaluateThresholds(metricDataResult);

		// The baseline set is stored after evaluateThresholds, so the baseline series get ids
		// after the metric series. Threshold evaluation therefore only sees series 0.
		this.baselineDataSet = baselineDataSet;
		
		if (baselineDataSet != null)
			configureBaselines();
		
		//--------------------------------------------------------------------------------
		// Set Title Text + Image
		//--------------------------------------------------------------------------------
		configureTitle(metricDataResult);

		//--------------------------------------------------------------------------------
		// Set Series Colors + Shapes
		//--------------------------------------------------------------------------------
		configureChartStyles();
		
		//--------------------------------------------------------------------------------
		// Set Value Axis Range
		//--------------------------------------------------------------------------------
		configureNumberAxis(eventCollectionEmpty);
		
		//--------------------------------------------------------------------------------
		// If frequency of measurements should be shown, put a label up in the 
		// non-value axis label spot
		//--------------------------------------------------------------------------------
		configureFrequencyLabel(metricDataResult);
		
		//--------------------------------------------------------------------------------
		// Turn On tooltips for data points if requested
		//--------------------------------------------------------------------------------
		this.setShowDataPointToolTip(chartProperties.getShowDataPointTooltips());

		//--------------------------------------------------------------------------------
		// Event Annotations
		//--------------------------------------------------------------------------------
		if (eventCollection != null && eventCollection.getEventCount() > 0)
			addEventAnnotations(eventCollection);
	}
	
	@Override
	public MetricResolution getMetricResolution()
	{
		return this.metricResolution;
	}
	
	@Override
	public EventRequestType getEventRequestType()
	{
		return this.chartProperties.getEventRequestType();
	}

	/**
	 * Show series name in tooltips for VSphere metrics, when there are several metric data series,
	 * or for series that are not metric data (such as baselines)
	 */
	@Override
	public boolean getShowSeriesNameInDataPointToolTip(int seriesIndex)
	{
		// Series names are always shown for VSphere metrics or when there are several metric
		// series. Otherwise they are shown only for baseline series.
		if (metricInstance.getMetricSource() == MetricSource.VSPHERE || getNumberOfMetricDataSeries() > 1)
			return true;
		
		return isMetricDataSeries(seriesIndex) == false;
	}
	
	/**
	 * Just the name of the metric
	 */
	protected void configureTitle(MetricDataResult metricDataResult)
	{
		ChartAttributes chartAttributes = this.chartProperties.getChartAttributes();
		
		if (chartAttributes.getShowTitle() == false)
			return;
		
		ChartTitle chartTitle = chartAttributes.getChartTitle();
		
		chartTitle.addLine(this.metricInstance.getDisplayName());
	
		if (this.chartProperties.showTitleTooltip())
		{
			String tooltip = getMetricTooltip();
			
			chartTitle.setTitleToolTip(tooltip);
		}
		
		boolean showingAlert = false;
		
		if (this.chartProperties.showAlarmLevel())
		{
			Image titleImage = null;
			
			int titleIconSize = this.chartProperties.getTitleIconSize();
			
			long maxDataDelaySeconds = chartProperties.getDatabase().getMaxConswTime(true);
			
			// Disabled or stale metrics keep the NORMAL alarm level and get a blank icon, whatever
			// their last state.
			if (metricDataResult.getMetricInstance().isEnabled() &&	!metricDataResult.isStale(maxDataDelaySeconds))
			{
				if (metricDataResult.isCritical())
				{
					titleImage = AlarmLevel.CRITICAL.getIconBySize(titleIconSize);
					alarmLevel = AlarmLevel.CRITICAL;
					showingAlert = true;
				}
				else if (metricDataResult.isWarning())
				{
					titleImage = AlarmLevel.WARNING.getIconBySize(titleIconSize);
					alarmLevel = AlarmLevel.WARNING;
					showingAlert = true;
				}
			}

			if (titleImage == null)
			{
				// A blank placeholder of 16 or 24 pixels keeps the title layout the same whether
				// or not an alarm icon is shown.
				if (titleIconSize < 24)
					titleImage = IconImageProvider.getIconImage(Icon.BLANK_16);
				else
					titleImage = IconImageProvider.getIconImage(Icon.BLANK_24);
			}
			
			chartTitle.setTitleImage(titleImage);
		}

		//--------------------------------------------------------------------------------
		// Device level VSphere metrics show the device name as subtitle
		//--------------------------------------------------------------------------------
		if (this.metricInstance instanceof VSphereMetricInstance)
		{
			if (((VSphereMetricInstance)this.metricInstance).isDeviceLevelMetric())
			{
				// For device-level metrics the blank placeholder is removed, so the device
				// subtitle lines up. A real alarm icon is kept.
				if (showingAlert == false)
					chartTitle.setTitleImage(null);
				
				Font deviceNameFont = new Font(ChartAttributes.getDefaultFontName(), Font.PLAIN, 10);
				chartAttributes.setTextEntityFont(ChartTextEntity.SUBTITLE, deviceNameFont);
				chartTitle.setSubTitle(this.chartProperties.getDeviceName());
			}
		}
	}

	/**
	 * Returns HTML-formatted tooltip text for the metric.
	 * @return
	 */
	private String getMetricTooltip()
	{
		// The tooltip is built lazily and cached. Later changes to thresholds or baselines are not
		// reflected in it.
		if (this.metricTooltip == null)
			this.metricTooltip = buildMetricTooltip(metricInstance, chartProperties, thresholdsDisplayed, baselineDataSet != null);
		
		return this.metricTooltip;
	}
	
	@Override
	protected String getAdditionalHTMLForToolTip(MetricInstance metricInstance)
	{
		return getBaselineHTMLForToolTip();
	}
	
	/**
	 * Display baseline information as part tooltips.
	 * @return
	 */
	private String getBaselineHTMLForToolTip()
	{
		StringBuilder htmlBuilder = new StringBuilder();
		
		//--------------------------------------------------------------------------------
		// If baseline data is not being used in chart, return empty string
		//--------------------------------------------------------------------------------
		if (this.baselineDataSet == null)
			return htmlBuilder.toString();
		
		//--------------------------------------------------------------------------------
		// If no data exists, return message saying so
		//--------------------------------------------------------------------------------
		if (this.baselineDataSet.getCount() == 0)
		{
			htmlBuilder.append("<tr><td>&nbsp;</td></tr>");
			htmlBuilder.append("<tr><td><b>Baseline Data</td></tr>");
			htmlBuilder.append("<tr><td>Insufficient data to calculate baseline.</td></tr>");
		}
		
		//--------------------------------------------------------------------------------
		// If data was returned, add rows for each hour being displayed
		//--------------------------------------------------------------------------------
		else if (this.baselineDataSet.getCount() < 24)
		{
			for (int rowCount = 0; rowCount < this.baselineDataSet.getCount(); rowCount++)
			{
				// Limit Tooltip information to two hours of data
				if (rowCount < 2)
					htmlBuilder.append(getBaselineHourlyHTMLForToolTip(rowCount));
			}
		}
		
		return htmlBuilder.toString();
	}
	
	/**
	 * @param rowIndex
	 * @return
	 */
	private StringBuilder getBaselineHourlyHTMLForToolTip(int rowIndex)
	{
		StringBuilder htmlBuilder = new StringBuilder("<tr><td>&nbsp;</td></tr>");
		htmlBuilder.append("<tr><td><b>Baseline Data");

		// The cast relies on the data set holding MetricBaselineData entries at indexes below
		// getCount().
		MetricBaselineData baselineData = this.baselineDataSet.getDataSet().get(rowIndex);
		
		String units = StringUtils.hasText(this.metricUnits) ? this.metricUnits : "";
		int hourNumber = baselineData.getHourNumber();

		htmlBuilder.append(" (");
		
		if (hourNumber == 0)
			htmlBuilder.append("12AM - 1AM");
		else if (hourNumber < 11)
			htmlBuilder.append(hourNumber).append("AM - ").append(hourNumber+1).append("AM");
		else if (hourNumber == 11)
			htmlBuilder.append("11AM - 12PM");
		else if (hourNumber == 12)
			htmlBuilder.append("12PM - 1PM");
		else if (hourNumber == 23)
			htmlBuilder.append("11PM - 12AM");
		else 
		{
			// Hours 13 to 22 are mapped onto a 12-hour clock, so hour 15 shows as "3PM - 4PM".
			// Hours 0, 11, 12 and 23 are handled above because they cross the AM/PM or day
			// boundary.
			hourNumber = hourNumber % 12;
			htmlBuilder.append(hourNumber).append("PM - ").append(hourNumber+1).append("PM");
		}
		
		htmlBuilder.append(")</td><tr>");
		
		double averageValue = baselineData.getAverage();
		double upperValue = baselineData.getUpperValue();
		double lowerValue = baselineData.getLowerValue();
		
		// Baseline values are converted to the same scaled unit as the plotted data, so that the
		// tooltip units match the axis.
		if (this.scalingDataUnit != null)
		{
			DataUnit dataUnit = this.metricInstance.getDataUnit();
			averageValue = dataUnit.convertValue(this.scalingDataUnit, averageValue);
			lowerValue = dataUnit.convertValue(this.scalingDataUnit, lowerValue);
			upperValue = dataUnit.convertValue(this.scalingDataUnit, upperValue);
		}
		
		// Upper Percentile
		htmlBuilder.append("<tr><td>");
		
		if (this.baselineDataSet.getUpperPercentile() == 1)
			htmlBuilder.append("1st");
		else
			htmlBuilder.append(this.baselineDataSet.getUpperPercentile()).append("th");
		
		htmlBuilder.append(" Percentile:  ").append(NumberUtils.formatNumber(upperValue, true)).append(" ").append(units).append("</td><tr>");
		
		// Average
		htmlBuilder.append("<tr><td>Average:  ").append(NumberUtils.formatNumber(averageValue, true)).append(" ").append(units).append("</td><tr>");
		
		// Lower Percentile
		htmlBuilder.append("<tr><td>");
		
		if (this.baselineDataSet.getLowerPercentile() == 1)
			htmlBuilder.append("1st");
		else
			htmlBuilder.append(this.baselineDataSet.getLowerPercentile()).append("th");
		
		htmlBuilder.append(" Percentile:  ").append(NumberUtils.formatNumber(lowerValue, true)).append(" ").append(units).append("</td><tr>");
		
		return htmlBuilder;
	}
	
	/**
	 * Put frequency information as a label above the X Axis
	 * @param metricDataResult
	 */
	private void configureFrequencyLabel(MetricDataResult metricDataResult)
	{
		// If caller doesn't want to see frequency, bail out now
		if (this.chartProperties.getShowSamplingFrequency() == false)
			return;
		
		// Sampling frequency is only shown for DETAIL data
		if (metricDataResult.getMetricResolution() != MetricResolution.DETAIL)
			return;
		
		Integer sampleFrequency = metricInstance.getFrequency();
		
		// With no known frequency, or a frequency of 0, no label is shown.
		if (sampleFrequency == null || sampleFrequency == 0)
			return;
		
		// Break frequency into pieces for display
		String label = "";
		
		// The frequency is in seconds and is split for the label, so 3725 reads "1 hour 2 minutes
		// 5 seconds".
		int hours = sampleFrequency / 3600;
		int minutes = 0;
		int seconds = 0;
		int tmpSeconds = sampleFrequency - (hours * 3600);
		
		if (tmpSeconds > 0)
		{
			minutes = tmpSeconds/60;
			seconds = tmpSeconds - (minutes * 60);
		}
		
		if (hours > 0)
			label += hours + " hour" + ((hours > 1) ? "s " : " ");
		
		if (minutes > 0)
			label += minutes + " minute" + ((minutes > 1) ? "s " : " ");
		
		if (seconds > 0)
			label += seconds + " second" + ((seconds > 1) ? "s" : "");
		
		// add 'Sampling Frequency:'
		label = "Sampling Frequency: " + label;
		
		ChartAttributes chartAttributes = this.getChartAttributes();
		
		chartAttributes.setNonValueAxisLabel(label);
		
		Font nonValueLabelFont = chartAttributes.getTextEntityFont(ChartTextEntity.NONVALUE_AXIS_TICK_LABEL);
		// The axis label reuses the tick label font, so the frequency text matches the tick
		// labels.
		chartAttributes.setTextEntityFont(ChartTextEntity.NONVALUE_AXIS_LABEL, nonValueLabelFont);
	}
	
	
	/**
	 * Sets the value axis range, leaving extra room above the data when events are shown.
	 */
	private void configureNumberAxis(boolean eventCollectionEmpty)
	{
		ChartAttributes chartAttributes = this.getChartAttributes();
		
		double maxValue = getMaximumValueForAxis(0);
		
		// Value Axis Threshold
		long valueAxisThreshold = this.metricInstance.getValueAxisThreshold();
		// A configured axis threshold sets the axis top only when it exceeds the data maximum.
		// When events are shown, 20% headroom is added for the event annotations, so a threshold
		// of 100 gives 120.
		if (valueAxisThreshold > 0 && valueAxisThreshold > maxValue)
		{
			maxValue = valueAxisThreshold;
			
			if (eventCollectionEmpty == false)
				maxValue *= 1.2f;
			
			chartAttributes.setFixedValueAxisRange(0, 0.0, maxValue);
		}
		else if (this.metricInstance.isPercent())
		{
			// Percent metrics use 0 to 101, so a line at 100 is not clipped, or 0 to 120 with
			// events. Ticks are placed every 25.
			maxValue = 101;
			
			if (eventCollectionEmpty == false)
				maxValue = 120;

			chartAttributes.setFixedValueAxisRange(0, 0.0, maxValue);
			chartAttributes.setValueAxisTickUnit(0, 25.0);
		}
		else if (maxValue > 0 && eventCollectionEmpty == false)
		{
			maxValue *= 1.2f;
			chartAttributes.setFixedValueAxisRange(0, 0.0, maxValue);
		}
		
		if (this.chartProperties.showValueAxisLabel() && chartAttributes.getValueAxisLabel(0) == null)
			chartAttributes.setValueAxisLabel(0, this.metricUnits);
	}
	
	@Override
	public SingleMetricChartProperties getMetricChartProperties()
	{
		return this.chartProperties;
	}
	
	/**
	 * Returns the metric instance currently being graphed
	 * @return
	 */
	public MetricInstance getMetricInstance()
	{
		return this.metricInstance;
	}
	
	/**
	 * Adds an average line and a shaded series between the lower and upper percentile,
	 * with the math on the times to get the lines right.
	 */
	private void configureBaselines()
	{
		if (this.baselineDataSet.getDataExists() == false)
			return;
		
		this.baselinesDisplayed = true;
		
		Integer shadedGroupId = 0;
		
		//--------------------------------------------------------------------------------
		// Add a Line study for Average Metric Value
		//--------------------------------------------------------------------------------
		Integer lineGroupId = addSeriesGroup(shadedGroupId);
		setSeriesGroupChartStyle(lineGroupId, ChartStyle.LINES_ONLY);
		Integer averageSeriesId = addSeries(lineGroupId, "Average");
		nonMetricDataSeriesIds.add(averageSeriesId);
		ChartSeriesProperties averageProperties = getPropertiesForSeries(averageSeriesId);
		averageProperties.setLineWidth(2.0f);
		averageProperties.setPaint(Color.BLACK);
		averageProperties.setFillPaint(Color.BLACK);
		
		//--------------------------------------------------------------------------------
		// Add Series and Shaded Difference Chart Style Group for Percentiles
		//--------------------------------------------------------------------------------
		Integer groupId = addSeriesGroup(shadedGroupId);
		setSeriesGroupChartStyle(groupId, ChartStyle.SHADED_DIFFERENCE);

		// Only the lower percentile checks for "1st". The upper one always uses "th".
		String seriesName = (this.baselineDataSet.getLowerPercentile() == 1) ? "1st Percentile" : this.baselineDataSet.getLowerPercentile() + "th Percentile";
		Integer lowerSeriesId = addSeries(groupId, seriesName);
		nonMetricDataSeriesIds.add(lowerSeriesId);
		seriesName = this.baselineDataSet.getUpperPercentile() + "th Percentile";
		Integer upperSeriesId = addSeries(groupId, seriesName);
		nonMetricDataSeriesIds.add(upperSeriesId);

		ChartSeriesProperties lowerSeriesProperties = getPropertiesForSeries(lowerSeriesId);
		lowerSeriesProperties.setPaint(ChartColor.BLACK);
		lowerSeriesProperties.setFillPaint(BASELINE_FILL_COLOR);

		ChartSeriesProperties upperSeriesProperties = getPropertiesForSeries(upperSeriesId);
		upperSeriesProperties.setPaint(ChartColor.BLACK);
		upperSeriesProperties.setFillPaint(BASELINE_FILL_COLOR);
		
		long startDateTime = getStartTime();
		int startHour = DateTimeUtils.getHourNumber(startDateTime);
		
		//--------------------------------------------------------------------------------
		// Add the Data Points for each curve.  A full 24 hour baseline is repeated for
		// each day within the chart (Day 1 could be just part of a day).
		//--------------------------------------------------------------------------------
		
		List<MetricBaselineData> metricBaselineDataList = this.baselineDataSet.getDataSet();
		
		// The baseline is repeated for every day of the chart only when all 24 hours are present.
		// A partial set is drawn for the first day only.
		long dayCount = (metricBaselineDataList.size() == 24 ? getDaySpan() : 1);
		
		for (int dayOffset = 0; dayOffset < dayCount; dayOffset++)
		{
			// Midnight for Day 'N'
			long baseTime = DateTimeUtils.getTimeAtMidnight(startDateTime + (86400000L * dayOffset));
			
			int previousHourNum = -1;
	
			for (com.zaltadex.iwc.metrics.domain.MetricBaselineData item : metricBaselineDataList)
			{
				int hourNum = item.getHourNumber();
				
				// On Day 0, ignore baseline data prior to the start
				if (dayOffset == 0 && hourNum < startHour)
					continue;
				
				// Each baseline hour spans one baseline duration and ends one second short of the
				// next period. With a 3600000 ms duration, hour 14 covers 14:00:00 to 14:59:59
				// after that day's midnight.
				long startTime = baseTime + (hourNum * 3600000L);
				long endTime = startTime + this.baselineDataSet.getDuration() - 1000;  // End 1 sec before the next period
				
				double lowerValue = item.getLowerValue();
				double upperValue = item.getUpperValue();
				double average = item.getAverage();
				
				// DataUnit Scaling
				if (this.scalingDataUnit != null)
				{
					lowerValue = this.metricInstance.getDataUnit().convertValue(this.scalingDataUnit, lowerValue);
					upperValue = this.metricInstance.getDataUnit().convertValue(this.scalingDataUnit, upperValue);
					average = this.metricInstance.getDataUnit().convertValue(this.scalingDataUnit, average);
				}
				
				// Add Missing Data Point between non-consecutive hours
				if (previousHourNum >= 0 && (previousHourNum+1) != hourNum)
				{
					addMissingDataPoint(lowerSeriesId);
					addMissingDataPoint(upperSeriesId);
					addMissingDataPoint(averageSeriesId);
				}
	
				previousHourNum = hourNum;
				
				// The percentile band is only plotted for charts of one day or less. The average
				// line is plotted for any duration.
				if (this.chartProperties.getDuration() <= 86400000L)
				{
					addDataPoint(lowerSeriesId, startTime, lowerValue);
					addDataPoint(lowerSeriesId, endTime,   lowerValue);
	
					addDataPoint(upperSeriesId, startTime, upperValue);
					addDataPoint(upperSeriesId, endTime,   upperValue);
				}
				
				addDataPoint(averageSeriesId, startTime, average);
				addDataPoint(averageSeriesId, endTime,   average);
			}
		}
	}
	
	/**
	 * Sets the chart style, shapes and series colors depending on the data.
	 */
	private void configureChartStyles()
	{
		// False when all values are zero and the data is drawn as a plain line
		boolean showsNonZeroData = true;
		
		//--------------------------------------------------------------------------------
		// If Min/Max of value axis is zero, set the ChartStyle to LINE_CHART so you can see
		// the 'line' that represents '0' for the metric.
		//--------------------------------------------------------------------------------
		if (getMinimumValueForAxis(0) == getMaximumValueForAxis(0) && getMaximumValueForAxis(0) == 0.0)
		{
			getChartAttributes().setDefaultChartStyle(ChartStyle.LINES_ONLY);
			for (ChartSeriesProperties props : this.getSeriesPropertiesList())
				props.setLineWidth(5.0f);
			showsNonZeroData = false;
		}
		
		//--------------------------------------------------------------------------------
		// If only a few data points (less than 5), use bars
		//--------------------------------------------------------------------------------
		else if (getNumberOfDataPoints() < 5)
		{
			getChartAttributes().setDefaultChartStyle(ChartStyle.STACKED_BARS);
			Paint metricPaint = this.chartProperties.getMetricPaint();
			
			// If Metric Paint is a Color, provide a Gradient Paint based on that colour for bars.
			if (metricPaint instanceof Color)
			{
				Color color = (Color)metricPaint;
				
				// Both gradient points are (0,0), so the paint carries the brighter and darker
				// shades without a real direction.
				GradientPaint gradientPaint = new GradientPaint(0, 0, color.brighter(), 0, 0, color.darker());
				
				this.chartProperties.setMetricPaint(gradientPaint);
			}
		}
		else
		{
			// If baselines are shown and you have a custom shaped fill, change the chart style to STACKED_BARS
			if (this.baselinesDisplayed && getChartAttributes().getDefaultChartStyle() == ChartStyle.SHADED_AREA)
				getChartAttributes().setDefaultChartStyle(ChartStyle.STACKED_BARS);
			
			ChartSeriesProperties seriesProperties = getPropertiesForSeries(0);
			
			// Fill Shape differently than plotted points
			if (this.chartProperties.showDataPointShapes())
			{
				seriesProperties.setFillPaint(Color.white);
				seriesProperties.setShape(this.chartProperties.getMetricShape());
			}
			else
				seriesProperties.setShowShapes(false);
		}

		Paint metricPaint = this.chartProperties.getMetricPaint();
		boolean isGradientPaint = metricPaint instanceof GradientPaint;

		// Metric data sometimes arrives as multiple series if it has thresholds added to it
		// So if it's a single series of metric data, use the metric color as provided
		if (getNumberOfMetricDataSeries() == 1)
		{
			// A zero line drawn with a gradient looks washed out,
			// use the 'darker' color in this case.
			if (showsNonZeroData == false && isGradientPaint)
				metricPaint = ((GradientPaint)metricPaint).getColor2();
			
			setSeriesColor(0, metricPaint);
		}
		// Otherwise color provided is for multiple series - in this case, use a set of common colors
		else
		{
			for (int index = 0; index < getSeriesCount(); index++)
			{
				if (isMetricDataSeries(index) == false)
					continue;
				
				Paint paint = ChartColorProvider.getColorFromPalette(index);
				
				// With several metric series, palette colors replace the caller's paint. A
				// gradient is rebuilt from each one only if the caller asked for a gradient.
				if (showsNonZeroData && isGradientPaint)
					paint = new GradientPaint(0, 0, ((Color)paint).brighter(), 0, 0, ((Color)paint).darker());
				
				setSeriesColor(index, paint);
			}
		}
	}
	
	/**
	 * Returns count of Series that actually represent Metric Data, as other series may have
	 * been added if either Baseline Line Study and/or Threshold data is being displayed.
	 * @return
	 */
	private int getNumberOfMetricDataSeries()
	{
		// This assumes every id in nonMetricDataSeriesIds is a distinct series that was actually
		// added.
		return getSeriesCount() - this.nonMetricDataSeriesIds.size();
	}
	
	/**
	 * Returns whether series associated with the given index is a data series
	 * coming from the metrics database (as opposed to threshold data, so on).
	 * @param seriesIndex
	 * @return
	 */
	public boolean isMetricDataSeries(int seriesIndex)
	{
		// Series ids are compared directly with series indexes, which assumes ids are assigned in
		// index order.
		return nonMetricDataSeriesIds.contains(seriesIndex) == false;
	}
	
	
	/**
	 * Returns a DataUnit to be used to scale data for display if the metric allows for it and
	 * the maximum data point value fits a larger data unit, otherwise null.
	 */
	private DataUnit getDataUnitForScaling(MetricDataResult metricDataResult)
	{
		MetricResolution metricResolution = metricDataResult.getMetricResolution();
		MetricInstance metricInstance = metricDataResult.getMetricInstance();
		MetricSummaryType summaryType = metricInstance.getSummaryTypeEnum();
		
		// The largest value across all series picks the display unit. Values that are absent at
		// summary resolution are ignored, and an empty result keeps the maximum at 0.
		if (metricInstance.getScaleDataForDisplay())
		{
			// Go through all data points to find the maximum value
			double maximumDataPointValue = 0.0;
			
			Iterator listIterator = metricDataResult.getDataPointLists().iterator();
			
			while (listIterator.hasNext())
			{
				for (MetricDataPoint dataPoint : (List<MetricDataPoint>) listIterator.next())
				{
					if (metricResolution == MetricResolution.DETAIL)
						maximumDataPointValue = Math.max(maximumDataPointValue, dataPoint.getValue());
					else
					{
						Double summaryValue = dataPoint.getSummaryValue(summaryType);
						
						if (summaryValue != null)
							maximumDataPointValue = Math.max(maximumDataPointValue, summaryValue);
					}
				}
			}
			
			// Find the DataUnit that best fits values
			DataUnit dataUnit = this.metricInstance.getDataUnit();
			DataUnit bestFitUnit = dataUnit.getBestFitUnit(maximumDataPointValue);
			
			// If the best fit DataUnit is larger, use it for scaling the chart
			if (bestFitUnit.isGreaterThan(dataUnit))
				return bestFitUnit;
		}
		
		return null;
	}
	
	
	/**
	 * Add the actual metric data points to the chart.  Data points can come as
	 * detail (actual) data points or summary values.  Summary values can be 
	 * Min, Max, or Average.
	 */
	private void addDataPoints(MetricDataResult metricDataResult)
	{
		MetricResolution metricResolution = metricDataResult.getMetricResolution();
		MetricSummaryType summaryType = metricDataResult.getMetricInstance().getSummaryTypeEnum();
		List<String> dataSeriesNames = metricDataResult.getSeriesNames();
		
		// Get DataUnit to be used for scaling data, if any
		DataUnit scaledDataUnit = getDataUnitForScaling(metricDataResult);
		
		// The unit label is replaced with the scaled unit's label. The axis label and tooltips
		// then show the scaled unit.
		if (scaledDataUnit != null)
		{
			this.scalingDataUnit = scaledDataUnit;
			this.metricUnits = this.scalingDataUnit.getUnitLabel();
		}

		// Look through each series returned by request, adding data points in the order returned
		for (int index = 0; index < dataSeriesNames.size(); index++)
		{
			Integer seriesId = addSeries(dataSeriesNames.get(index));
			
			// This assumes series ids from addSeries match the indexes used by
			// getMetricsDataPoints.
			List<MetricDataPoint> dataPoints = metricDataResult.getMetricsDataPoints(seriesId);
			
			// Iterate over data points
			for (MetricDataPoint dataPoint : dataPoints)
			{
				// Is Missing Data Point?
				if (dataPoint.isSeparator())
				{
					addMissingDataPoint(seriesId);
					continue;
				}
				
				// Get corresponding value based on MetricResolution and MetricSummaryType, if not null, add data point
				Double value = null;
				
				if (metricResolution == MetricResolution.DETAIL)
					value = dataPoint.getValue();					
				else
					value = dataPoint.getSummaryValue(summaryType);
				
				// Points with no value for the chosen summary type are skipped, not charted as
				// zero.
				if (value != null)
				{
					if (this.scalingDataUnit != null)
					{
						DataUnit dataUnit = this.metricInstance.getDataUnit();
						value = dataUnit.convertValue(this.scalingDataUnit, value);
					}
					
					addDataPoint(seriesId, dataPoint.getTimestamp(), value);
				}
			}
		}
	}
	
	/**
	 * Finds the warning and critical thresholds and the overall threshold range.
	 * Threshold markers are added unless:
	 *   * No Thresholds exist
	 *   * Thresholds are not requested
	 *   * No data point falls within the threshold range
	 */
	private void evaluateThresholds(MetricDataResult metricDataResult)
	{
		MetricThreshold[] metricThresholds = metricInstance.getMetricsThresholds();
			
		// Return if no thresholds are defined
		if (metricThresholds.length == 0)
			return;
			
		criticalThreshold = null;
		warningThreshold = null;
			
		// Find the lowest min and highest max among both thresholds
		for (int i = 0; i < metricThresholds.length; i++)
		{
			// Get threshold Warning and critical
			if (metricThresholds[i].getAlarmLevel() == AlarmLevel.CRITICAL)
				criticalThreshold = metricThresholds[i];
			else if (metricThresholds[i].getAlarmLevel() == AlarmLevel.WARNING)
				warningThreshold = metricThresholds[i];
				
			Long thresholdMaxValue = metricThresholds[i].getMaxValue();
				
			// Set to biggest max, an open max means no upper limit
			if (thresholdMaxValue == null)
				maxThresholdValue = Double.MAX_VALUE;
			else if (thresholdMaxValue > maxThresholdValue)
				maxThresholdValue = thresholdMaxValue;

			Long thresholdMinValue = metricThresholds[i].getMinValue();
				
			// An open minimum pulls the range down to 0. Negative data values therefore never
			// count as falling inside it.
			if (thresholdMinValue == null)
				minThresholdValue = 0;
			else if (thresholdMinValue < minThresholdValue)
				minThresholdValue = thresholdMinValue;
		}

		// Determine if any data in the dataset falls within the threshold range, if none does, don't show
		// the threshold so we don't make the chart smaller than it should
		boolean exceedsMinimum = false;
		
		if (chartProperties.showThresholds())
		{
			for (TimeSeriesDataPoint timeSeriesDataPoint : getTimesSeriesDataPoints(0))
			{
				if (timeSeriesDataPoint.isDataBreakDataPoint() == false)
				{
					double metricValue = timeSeriesDataPoint.getValue();
					
					// Thresholds are shown only if some point of the first series lies between the
					// lowest threshold minimum and the highest threshold maximum. For example,
					// with a warning range of 80 to 90 and a critical range of 90 and up, a point
					// at 50 gives no markers.
					if (metricValue >= minThresholdValue && metricValue <= maxThresholdValue)
					{
						exceedsMinimum = true;
						break;
					}
				}
			}
		}
		
		if (exceedsMinimum)
		{
			this.thresholdsDisplayed = true;
			addThresholdMarkers(metricDataResult);
		}
	}
	
	/**
	 * Add visual markers to represent warning and critical thresholds.
	 */
	private void addThresholdMarkers(MetricDataResult metricDataResult)
	{
		// Only show threshold icons when the metric is enabled, alarming and not stale
		boolean showThresholdIcon = false;
		
		// Icons appear only for an enabled metric that is currently warning or critical and whose
		// data is not older than the allowed delay. The same rule drives the title alarm icon.
		if (metricDataResult.getMetricInstance().isEnabled() && (metricDataResult.isCritical() || metricDataResult.isWarning())) 
			showThresholdIcon = metricDataResult.isStale(this.chartProperties.getDatabase().getMaxConswTime(true)) == false;
		
		//--------------------------------------------------------------------------------
		// Add Warning Threshold
		//--------------------------------------------------------------------------------
		if (this.warningThreshold != null)
		{
			// Add Warning Threshold Marker
			this.addChartMarker(new ThresholdIntervalMarker(this.warningThreshold, this.metricInstance.isPercent()));

			// Add minimum threshold?  Ignore singular min if it's near a critical max
			if (this.warningThreshold.getMinValue() != null)
			{
				boolean okayToShowMinimum = true;
				
				// The warning minimum marker is dropped when it lies within 2 units of the
				// critical maximum. Two lines that close would overlap.
				if (this.criticalThreshold != null && this.criticalThreshold.getMaxValue() != null)
					if (Math.abs(this.criticalThreshold.getMaxValue().doubleValue() - this.warningThreshold.getMinValue().doubleValue()) < 2.0)
						okayToShowMinimum = false;

				if (okayToShowMinimum)
				{
					ThresholdMarker marker = new ThresholdMarker(AlarmLevel.WARNING, this.warningThreshold.getMinValue().doubleValue());
					marker.setShowMarkerIcon(showThresholdIcon);
					addChartMarker(marker);
				}
			}
			
			// Add maximum threshold?  Ignore singular max if it's near a critical min
			if (this.warningThreshold.getMaxValue() != null)
			{
				boolean okayToShowMaximum = true;
				
				// The warning maximum marker is dropped when it lies within 2 units of the
				// critical minimum. For example, a warning maximum of 90 with a critical minimum
				// of 91 shows only the critical line.
				if (this.criticalThreshold != null && this.criticalThreshold.getMinValue() != null)
					if (Math.abs(this.criticalThreshold.getMinValue().doubleValue() - this.warningThreshold.getMaxValue().doubleValue()) < 2.0)
						okayToShowMaximum = false;
				
				if (okayToShowMaximum)
				{
					ThresholdMarker marker = new ThresholdMarker(AlarmLevel.WARNING, this.warningThreshold.getMaxValue().doubleValue());
					marker.setShowMarkerIcon(showThresholdIcon);
					addChartMarker(marker);
				}
			}
		}
		
		//--------------------------------------------------------------------------------
		// Add Critical Threshold
		//--------------------------------------------------------------------------------
		if (this.criticalThreshold != null)
		{
			this.addChartMarker(new ThresholdIntervalMarker(this.criticalThreshold, this.metricInstance.isPercent()));
			
			// The icon goes on the critical min marker, unless the warning min is at or
			// above the critical max, then it goes on the critical max marker
			boolean useCriticalLabel = true;
			
			// The icon moves to the critical maximum marker only when the warning minimum is at or
			// above the critical maximum. This is the inverted case where lower values are worse.
			if (this.criticalThreshold.getMaxValue() != null && this.warningThreshold != null && this.warningThreshold.getMinValue() != null)
				useCriticalLabel = (this.warningThreshold.getMinValue().doubleValue() < this.criticalThreshold.getMaxValue().doubleValue());
			
			if (this.criticalThreshold.getMinValue() != null)
			{
				ThresholdMarker marker = new ThresholdMarker(AlarmLevel.CRITICAL, this.criticalThreshold.getMinValue().doubleValue());
				marker.setShowMarkerIcon(showThresholdIcon && useCriticalLabel);
				addChartMarker(marker);
			}
			
			if (this.criticalThreshold.getMaxValue() != null)
			{
				ThresholdMarker marker = new ThresholdMarker(AlarmLevel.CRITICAL, this.criticalThreshold.getMaxValue().doubleValue());
				marker.setShowMarkerIcon(showThresholdIcon && useCriticalLabel == false);
				addChartMarker(marker);
			}
		}
	}
	
	/**
	 * Return the current value of the metric
	 * @return
	 */
	public double getCurrentValue()
	{
		double lastValue = 0.0f;
		
		List<TimeSeriesDataPoint> dataPoints = getTimesSeriesDataPoints(0);
		
		// Returns 0 when the first series has no points. The last point may be a data break, whose
		// value is returned as it is.
		if (dataPoints.isEmpty() == false)
			lastValue = (dataPoints.get(dataPoints.size() -1).getValue());
		
		return lastValue;
	}

	/**
	 * Override to specifically show metric tooltip for the entire plot area (if requested)
	 */
	@Override
	public String getPlotAreaToolTip()
	{
		if (this.chartProperties.showPlotAreaTooltip())
			return getMetricTooltip();
		
		return null;
	}
	
	/**
	 * Override so that data Points are described in terms of the metric's units
	 */
	@Override
	protected String getValueUnitsForTooltip(int seriesIndex)
	{
		String showUnits = this.metricUnits;
		
		if (StringUtils.hasText(showUnits))
		{
			// Trim off the leading '# of ' since it's implied (from the name of the series)
			if (showUnits.startsWith("# of ") && showUnits.length() > 4)
				showUnits = showUnits.substring(5);
				
			return showUnits;
		}
		
		return "";
	}

	/**
	 * Return the warning/critical/normal state of the chart's metric
	 * @return
	 */
	public AlarmLevel getAlarmLevel()
	{
		return this.alarmLevel;
	}
}
