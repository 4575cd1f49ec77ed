/*
 * Turns a trend data set into chart data whose categories cover the whole reporting range, not
 * just the periods that returned rows. getChartData first builds a category grid, either hours of
 * the day for an hourly distribution or timestamps stepped through the time range by
 * getDateCategories. It then copies primary values, details, totals and secondary values onto that
 * grid by matching category ids. Finally it rescales time values with scaleData, may move weekly
 * categories to monitored days, and sets labels, click actions, formatted values, a baseline and
 * secondary series.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.ChartUtils;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataPointDetails;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.IgniteSecondaryDataSet;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.data.units.TimeUnit;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrendChartDataProvider implements DataDimensionChartDataProvider {
	
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TrendChartDataProvider.class);
	
	/**
	 * SimpleDateFormat patterns for the labels built below; "ha" gives the hour and AM/PM marker,
	 * so 15:00 formats as "3PM".
	 */
	private static final String SHORT_DAY_FORMAT = "MMM d";
	private static final String SHORT_DAY_YEAR_FORMAT = "MMM d-yy";
	private static final String TIME_FORMAT = "ha";
	private static final String DAY_TIME_FORMAT = "MMM d-ha";
	private static final String SHORT_MONTH_FORMAT = "MMM yyyy";
	private static final String SHORT_HOUR_MINUTE_FORMAT = "h:mma";
	private static final String GRAN_MINUTE_FORMAT = "EEEE - MMMM d:  h:mma";
	private static final String GRAN_HOUR_FORMAT = "EEEE - MMMM d:  " + TIME_FORMAT;
	private static final String GRAN_HOUR_FORMAT2 = "ha";
	private static final String GRAN_DAY_FORMAT = "EEEE - MMMM d, yyyy";
	private static final String GRAN_WEEK_FORMAT = "MMMM d";
	private static final String GRAN_MONTH_FORMAT = "MMMM yyyy";

	@Override
	public DataDimensionChartFamily getSupportedChartFamily() {
		return DataDimensionChartFamily.TREND;
	}
	
	/**
	 * Package-private flag telling callers that this provider's category ids are timestamps.
	 */
	boolean categoryIsDate() {
		return true;
	}

	/**
	 * Creates the data for the chart, including its primary and secondary
	 * data series.
	 */
	@Override
	public DataDimensionChartData getChartData(DataDimensionChartProperties chartProp, DataDimensionDataSet dataSet) {
		
		// An empty data set yields null rather than an empty chart, so callers must handle a null
		// result.
		if(!dataSet.containsData()) {
			LOGGER.debug("No data returned for chart");
			return null;
		}
		
		LOGGER.debug("Processing trend data for chart creation");
		
		// The cast assumes trend chart properties; any other properties type throws
		// ClassCastException here.
		TrendChartProperties tp = (TrendChartProperties)chartProp;
		boolean hourlyDistribution = tp.getTrendChartType().isHourlyDistribution();
		boolean distributionChart = tp.getTrendChartType().isDistributionChart();
		TrendDataGranularity granularity = tp.getGranularity();

		String[] categoryIds = dataSet.getCategoryIds();
		String[] seriesIds = dataSet.getSeriesIds();
		String[] dataSetSeries = dataSet.getSeries();
		Float[][] dataValues = dataSet.getDataValues();
		DataPointDetails[][] dataPointDetails = dataSet.getDataPointDetails();
		float[] categoryTotals = dataSet.getCategoryTotals();
		
		IgniteSecondaryDataSet[] secondaryDataSets = dataSet.getSecondaryDataSets();
		// Secondary value arrays are indexed like the primary categories, so they can be remapped
		// with the same original index below.
		int scount = secondaryDataSets.length;
		Float[][] scDataValues = null;
		if(scount > 0) {
			scDataValues = new Float[scount][];
			for(int secIx = 0; secIx < scount; secIx++) {
				scDataValues[secIx] = secondaryDataSets[secIx].getValues();
			}
		}

		TrendDataTemporalProperties timeProp = tp.getTemporalProperties();
		String[] newCats;
		String[][] newCatData;
		if(hourlyDistribution) {
			newCatData = getHourCategories(timeProp.getStartHour(), timeProp.getEndHour());
		} else {
			long startDate=0, endDate=0;
			
			// The range starts inverted, so the first parsed id sets both ends; with no ids it
			// stays inverted and getDateCategories creates no categories.
			long smd = Long.MAX_VALUE;
			long emd = 0;
			// For hourly granularity without showAllHours, the grid covers only the span between
			// the earliest and latest returned hour. In every other case it covers the full
			// configured start and end times.
			if(granularity == TrendDataGranularity.HOUR && !tp.getShowAllHours()) {
				for(int catIx = 0; catIx < categoryIds.length; catIx++) {
					long cur = Long.parseLong(categoryIds[catIx]);
					smd = Math.min(smd, cur);
					emd = Math.max(emd, cur);
				}
			} else {
				smd = tp.getStartTime();
				emd = tp.getEndTime();
			}
			
			startDate = smd;
			endDate = emd;

			newCatData = getDateCategories(startDate,endDate,granularity,timeProp.getWeekdaysToReport(), timeProp.getStartHour(),timeProp.getEndHour());
		}
		// Index 0 holds the ids used for matching and index 1 the display labels; index 2
		// (tooltips) and index 3 (short labels) are used further down.
		newCats = newCatData[0];
		String[] categories = newCatData[1];

		String[] newSeries = dataSetSeries;
		String[] newSeriesIds = seriesIds;
		
		int newCatLen = newCats.length;
		float maxValue = 0;
		// Cells for grid categories with no matching data stay null, and their totals stay 0, so
		// gaps show up as missing points rather than zeros.
		Float[][] newValues = new Float[dataSetSeries.length][newCatLen];
		DataPointDetails[][] newDetails = new DataPointDetails[dataSetSeries.length][newCatLen];
		float[] newCatTotals = new float[newCatLen];
		Float[][] newSCValues = null;
		if(scount > 0) {
			newSCValues = new Float[scount][newCatLen];
		}
		
		boolean hourlyGran = (granularity == TrendDataGranularity.HOUR);
		boolean dailyGran = (granularity == TrendDataGranularity.DAY);
		boolean weeklyGran = (granularity == TrendDataGranularity.WEEK);
		
		for(int catIx = 0; catIx < newCatLen; catIx++) {	
			// Matching is by exact id string, so generated timestamps must equal the data set's
			// ids to the millisecond, and hour ids must equal the hour numbers.
			int origIx = ArrayUtils.indexOf(newCats[catIx], categoryIds);
			if(origIx >= 0) {
				for(int seriesIx = 0; seriesIx < dataSetSeries.length; seriesIx++) {
					Float value =  dataValues[seriesIx][origIx];
					newValues[seriesIx][catIx] = value;
					if(value != null) {
						// The largest absolute value, negatives included, decides the time unit
						// chosen in scaleData.
						float absValue = Math.abs(value);
						if(absValue > maxValue) {
							maxValue = absValue;
						}
					}
					DataPointDetails dpd = dataPointDetails[seriesIx][origIx];
					newDetails[seriesIx][catIx] = dpd;
				}
				newCatTotals[catIx] = categoryTotals[origIx];
				// secondary data series
				for(int secIx = 0; secIx < scount; secIx++) {
					newSCValues[secIx][catIx] = scDataValues[secIx][origIx];
				}
			} else {
				LOGGER.trace("No data was found in category: {}", categories[catIx]);				
			}
		}
		
		TimeUnit scaleUnit = TimeUnit.SECONDS;
		
		if(tp.getDataValueType() == DataValueType.WAIT_TIME || 
				tp.getDataValueType() == DataValueType.ANOMALY_DAILY || 
				tp.getDataValueType() == DataValueType.ANOMALY_HOURLY) {
			// scaleData rewrites newValues in place; totals and secondary values keep their
			// original unit.
			scaleUnit = scaleData(maxValue, newValues, dataSetSeries.length, newCatLen);
		}

		if(granularity == TrendDataGranularity.HOUR && !distributionChart) {
			// do nothing
		} else if(granularity == TrendDataGranularity.WEEK && !distributionChart) {
			// Moves each week to its first non-idle monitored day, looking ahead
			// up to six days, and relabels the short category accordingly.
			MonitoredDatabase db = tp.getDatabase();
			if(db != null) {
				SimpleDateFormat df = new SimpleDateFormat(SHORT_DAY_FORMAT);
				// These entries are the short labels from index 3, not the tooltips at index 2.
				String[] tooltip = newCatData[3];
				for(int ix = 0; ix < newCats.length; ix++) {
					// The loop checks six days at most: offsets 0 through 5 from the week start.
					// If none of them is a non-idle monitored day, the id and label stay
					// unchanged.
					int checkCnt = 1;
					long date = Long.parseLong(newCats[ix]);
					MonitoredDay md = null;
					while(md == null && checkCnt < 7) {
						md = db.getMonitoredDay(date); 
						if(md != null) {
							if(md.isIdle()) {
								md = null;
							}
						}
						
						if(md == null) {
							checkCnt++;
							date = DateTimeUtils.addDays(date, 1);
						}
					}
					if(md != null) {
						tooltip[ix] = df.format(new Date(date));
						// Only the id changes; values were already placed by index, so they remain
						// attached to this category.
						newCats[ix] = String.valueOf(date);
					}
				}
			}
		}
		
		DataDimensionChartData chartData = new DataDimensionChartData(tp);
		chartData.setCategoryIds(newCats);
		chartData.setCategories(categories);
		chartData.setCategoryTotals(newCatTotals);
		chartData.setToolTipCategories(newCatData[2]);
		chartData.setSeriesIds(newSeriesIds);
		chartData.setSeries(newSeries);
		chartData.setValues(newValues);

		chartData.setDataPointDetails(newDetails);

		// The title is generated onto the properties only when the chart attributes hold no title
		// text, and it is flagged as system generated.
		if(!chartData.getChartAttributes().getChartTitle().containsText()) {
			ChartTitleBuilder.addTitle(tp);			
			tp.setTitleIsSystemGenerated(true);
		}
		chartData.setScaleUnit(scaleUnit);

		if(tp.getDataValueType() == DataValueType.WAIT_TIME || 
				tp.getDataValueType() == DataValueType.ANOMALY_DAILY || 
				tp.getDataValueType() == DataValueType.ANOMALY_HOURLY) {
			chartData.getChartAttributes().setValueAxisLabel(0, scaleUnit.getUnitLabel());
		} else {
			// For non-time values, the axis is labelled only for SQL statistic charts. The
			// per-exec variant appends " per exec" to the statistic name.
			if(tp.getSecondaryDimension() == DataDimension.SQL_STATISTIC) {
				String eventLabel = tp.getSQLStatisticType().getName();
				if(tp.getTrendChartType() == TrendChart.ONE_SQL_PER_EXEC_STATISTIC) {
					eventLabel += " per exec";
				}
				chartData.getChartAttributes().setValueAxisLabel(0, eventLabel);
			}
		}
		
		chartData.setCategoryLabelClickAction(tp.getCategoryLabelClickAction());
		
		// With the default marker action, instance series drill down to the database. Hourly,
		// daily or weekly grids drill down to a category and receive the short labels. Otherwise
		// no marker action is set here.
		if(tp.getChartMarkerClickAction() == ChartItemClickAction.DEFAULT_ACTION) {
			if(tp.getSeriesDimension() == DataDimension.DATABASE_INSTANCE) {
				chartData.setChartMarkerClickAction(ChartItemClickAction.DRILLDOWN_TO_DATABASE);
			} else if(hourlyGran || dailyGran || weeklyGran){
				chartData.setChartMarkerClickAction(ChartItemClickAction.DRILLDOWN_TO_CATEGORY);
				chartData.setShortCategories(newCatData[3]);
			}
		} else {
			chartData.setChartMarkerClickAction(tp.getChartMarkerClickAction());
		}
	
		if(tp.getChartAttributes().getShowLegend()) {
			// The database drill-down legend action applies only when the properties' own marker
			// action is already DRILLDOWN_TO_DATABASE. A default marker action falls through to
			// NO_ACTION.
			if(tp.getLegendItemClickAction() == ChartItemClickAction.DEFAULT_ACTION) {
				DataDimension seriesDim = tp.getSeriesDimension();
				if(seriesDim == DataDimension.SQL) {
					chartData.setLegendItemClickAction(ChartItemClickAction.SHOW_SQL_PROPERTIES_EDITABLE);					
				} else if(seriesDim == DataDimension.WAIT) {
					chartData.setLegendItemClickAction(ChartItemClickAction.SHOW_EVENT_DESCRIPTION);					
				} else if(seriesDim == DataDimension.DATABASE_INSTANCE &&
						tp.getChartMarkerClickAction() == ChartItemClickAction.DRILLDOWN_TO_DATABASE) {
					chartData.setLegendItemClickAction(ChartItemClickAction.DRILLDOWN_TO_DATABASE);
				} else if(seriesDim == DataDimension.PLAN) {
					chartData.setLegendItemClickAction(ChartItemClickAction.SHOW_PLAN_PROPERTIES);	
				} else {
					chartData.setLegendItemClickAction(ChartItemClickAction.NO_ACTION);
				}
			} else {
				chartData.setLegendItemClickAction(tp.getLegendItemClickAction());				
			}
		} else {
			chartData.setLegendItemClickAction(ChartItemClickAction.NO_ACTION);				
		}
		if(tp.getDataValueType() == DataValueType.WAIT_TIME) {
			// Wait-time charts also get formatted category totals and percentages; other value
			// types get only formatted numbers.
			String[][] formattedValues = ChartUtils.formatWaitTimeValues(newValues, dataSetSeries.length, newCatLen, scaleUnit);
			chartData.setFormattedValues(formattedValues);
			chartData.setFormattedCategoryTotals(ChartUtils.formatCategoryTotals(newCatTotals));
			chartData.setFormattedCategoryPercentages(ChartUtils.formatCategoryPercentages(newValues, newCatTotals, 
					dataSetSeries.length, newCatLen, scaleUnit));
		} else {
			String[][] formattedValues = ChartUtils.formatNumericValues(newValues, dataSetSeries.length, newCatLen,scaleUnit);
			chartData.setFormattedValues(formattedValues);
		}

		chartData.setCategoryDescription(granularity.getDescription());
		chartData.setSeriesDescription(tp.getTrendChartType().getSeriesDescription());
		if(dataSet.hasBaseLine()) {
			// The baseline is divided by the chosen unit's length in seconds, so it is drawn in
			// the same unit as the scaled values.
			float value = dataSet.getBaseLineValue() / scaleUnit.getIntervalInSeconds();
			chartData.setBaseLine(dataSet.getBaseLineDescription(), value);
		}
		
		for(int secIx = 0; secIx < scount; secIx++) {
			IgniteSecondaryDataSet secDataSet = secondaryDataSets[secIx];
			String name = secDataSet.getName();
			int groupIndex = secDataSet.getGroupIndex();
			// Each secondary series keeps its name and group index and uses the values remapped
			// onto the new grid; all are drawn in black.
			SecondaryChartData scd = new SecondaryChartData(name,groupIndex,true,newSCValues[secIx]);
			chartData.addSecondaryData(scd,ChartColor.BLACK);
		}
		
		return chartData;
	}

	/**
	 * Returns SECONDS and leaves values untouched unless getBestFitUnit picks another unit for
	 * maxValue. In that case every non-null cell is converted from seconds into that unit, and
	 * null gaps stay null.
	 */
	private TimeUnit scaleData(float maxValue, Float[][] values, int seriesCount,int newCatLen) {
		TimeUnit unit = TimeUnit.SECONDS;
		TimeUnit scaleUnit = (TimeUnit)unit.getBestFitUnit(maxValue);
		
		if(scaleUnit != unit) {
			LOGGER.debug("Scale unit for trend chart was set to [{}] due to maximum value of {} seconds",scaleUnit,maxValue);
		}
		
		if(scaleUnit != unit) {		
			for(int seriesIx = 0; seriesIx < seriesCount; seriesIx++) {
				for(int catIx = 0; catIx < newCatLen; catIx++) {
					if(values[seriesIx][catIx] != null) {
						float scaleValue = (float)unit.convertValue(scaleUnit,values[seriesIx][catIx].floatValue());
						values[seriesIx][catIx] = scaleValue;
					}
				}
			}
		}
		return scaleUnit;
	}

	/**
	 * Creates the data categories for a date range.
	 */
	private String[][] getDateCategories(long smd, long emd, TrendDataGranularity granularity,int[] weekdaysToReport,int startHour,int endHour) {
		// The trace format is created only when trace logging is on, so the trace calls below
		// never use a null format.
		boolean enableTrace = LOGGER.isTraceEnabled();
		SimpleDateFormat tempDf = null;
		if(enableTrace) {
			tempDf = DateFormatFactory.getDateTimeFormat();
		}
		int incVal = 1;
		int gc = Calendar.DATE;
		boolean resetTime = false;
		// Hour and minute steps add a fixed number of milliseconds. Month steps add one calendar
		// month. Other granularities add whole days and snap back to midnight after each step.
		if(granularity == TrendDataGranularity.HOUR || granularity == TrendDataGranularity.MINUTE) {
			incVal = (int)granularity.getIntervalInMillis();
			gc = Calendar.MILLISECOND;
		} else if(granularity == TrendDataGranularity.MONTH) {
			incVal = 1;
			gc = Calendar.MONTH;
		} else {
			incVal = granularity.getIntervalInDays();
			gc = Calendar.DATE;
			resetTime = true;
		}
		
		boolean weekdayLimit = false;
		boolean hourLimit = false;
		// Weekday and hour filters apply only to hourly and daily grids; hour filtering is skipped
		// when the range is the full 0-23.
		if(granularity == TrendDataGranularity.HOUR || granularity == TrendDataGranularity.DAY) {
			weekdayLimit = weekdaysToReport != null && weekdaysToReport.length > 0; 
			hourLimit = (granularity == TrendDataGranularity.HOUR && (startHour > 0 || endHour < 23));
		}
		
		List<Integer> validDOWs = null;
		if(weekdayLimit) {
			validDOWs = new ArrayList<Integer>();
			for(int day = 0; day < weekdaysToReport.length; day++) {
				// Values are compared with Calendar.DAY_OF_WEEK, so weekdaysToReport must use the
				// Calendar constants, where Sunday is 1.
				validDOWs.add(weekdaysToReport[day]);
			}
		}
	
		// LinkedHashSet keeps the stepping order and drops a timestamp that is produced twice.
		Set<String> dateCategories = new LinkedHashSet<String>();
		Calendar gdc = new GregorianCalendar();
		gdc.setTimeInMillis(smd);
		// The end time is inclusive; starting at midnight with one-day steps and emd three days
		// later yields four categories.
		while(gdc.getTimeInMillis() <= emd) {
			boolean add = true;
			if(weekdayLimit) {
				int dowIx = gdc.get(Calendar.DAY_OF_WEEK);
				add = validDOWs.contains(dowIx);
				if(!add && enableTrace) {
					LOGGER.trace("Category not added due to weekday limit: {} ({})",tempDf.format(new Date(gdc.getTimeInMillis())),gdc.getTimeInMillis());
				}
			}
			if(add && hourLimit) {
				int hour = gdc.get(Calendar.HOUR_OF_DAY);
				// Both hour bounds are inclusive; with startHour 8 and endHour 17, hours 8 through
				// 17 are kept.
				add = hour >= startHour && hour <= endHour;
				if(!add && enableTrace) {
					LOGGER.trace("Category not added due to hour range limit: {} ({})",tempDf.format(new Date(gdc.getTimeInMillis())),gdc.getTimeInMillis());
				}
			}		
			if(add) {
				if(enableTrace) {
					LOGGER.trace("Created time category: {} ({})",tempDf.format(new Date(gdc.getTimeInMillis())),gdc.getTimeInMillis());
				}
				String genTime = String.valueOf(gdc.getTimeInMillis());
				dateCategories.add(genTime);
			}
			gdc.add(gc, incVal);
			if(resetTime) {
				DateTimeUtils.roundToMidnight(gdc);
			}
		}
		
		String[] catIds = dateCategories.toArray(new String[dateCategories.size()]);
		
		String[] dateValues = new String[catIds.length];
		String[] shortValues = new String[catIds.length];
		
		String[] tooltips = new String[catIds.length];
		
		SimpleDateFormat df = null;
		SimpleDateFormat short2DateFormat = null;
		SimpleDateFormat tooltipDF = null;
		SimpleDateFormat tooltipDF2 = null;
		if (granularity == TrendDataGranularity.MINUTE) {
			df = new SimpleDateFormat(SHORT_HOUR_MINUTE_FORMAT);
			tooltipDF = new SimpleDateFormat(GRAN_MINUTE_FORMAT);
		} else if (granularity == TrendDataGranularity.HOUR) {
			if(DateTimeUtils.inSameDay(smd, emd)) {
				df = new SimpleDateFormat(TIME_FORMAT);				
			} else {
				df = new SimpleDateFormat(DAY_TIME_FORMAT);				
			}
			short2DateFormat = new SimpleDateFormat(TIME_FORMAT);				
			tooltipDF = new SimpleDateFormat(GRAN_HOUR_FORMAT);
			
			tooltipDF2 = new SimpleDateFormat(GRAN_HOUR_FORMAT2);
		} else if (granularity == TrendDataGranularity.MONTH) {
			df = new SimpleDateFormat(SHORT_MONTH_FORMAT);
			tooltipDF = new SimpleDateFormat(GRAN_MONTH_FORMAT);
		} else if (granularity == TrendDataGranularity.WEEK) {
			df = new SimpleDateFormat(SHORT_DAY_FORMAT);
			
			short2DateFormat = df; // week usual is the 1st day, but not a full name
			tooltipDF = new SimpleDateFormat(GRAN_WEEK_FORMAT);
		} else {
			// ranges shorter than 360 days leave the year out of the label
			if ((emd - smd) < 31104000000L) {
				df = new SimpleDateFormat(SHORT_DAY_FORMAT);
				short2DateFormat = df;
			} else {
				df = new SimpleDateFormat(SHORT_DAY_YEAR_FORMAT);
				short2DateFormat = new SimpleDateFormat(SHORT_DAY_FORMAT);
			}
			tooltipDF = new SimpleDateFormat(GRAN_DAY_FORMAT);
		}

		for (int ix = 0; ix < catIds.length; ix++) {
			long dt = Long.parseLong(catIds[ix]);
			Date date = new Date(dt);
			String initialLabel = df.format(date);
			if (granularity == TrendDataGranularity.WEEK) {
				// Adding 604800000 ms minus 1 gives the last millisecond of the seven-day week, so
				// a week starting Mar 3 is labelled "Mar 3-Mar 9".
				long endDate = dt + 604800000L - 1;
				initialLabel += ("-" + df.format(new Date(endDate)));
			}
			dateValues[ix] = initialLabel;
			
			if (granularity == TrendDataGranularity.HOUR) {
				// The short hourly label spans one hour, for example "3PM-4PM". It is built the
				// same way whether or not the range spans several days.
				long short2Date = dt + 3600000L;
				String label = short2DateFormat.format(date) + "-" + short2DateFormat.format(new Date(short2Date));
				shortValues[ix] = label;
			} else if (granularity == TrendDataGranularity.DAY || granularity == TrendDataGranularity.WEEK) {
				// Minute and month grids leave their short labels null.
				String label = short2DateFormat.format(date);
				shortValues[ix] = label;
			} 
			
			tooltips[ix] = tooltipDF.format(date);

			if(granularity == TrendDataGranularity.HOUR) {
				long toolDate = dt + 3600000L;
				tooltips[ix] += "-" + tooltipDF2.format(new Date(toolDate));
			} else if(granularity == TrendDataGranularity.WEEK) {
				// The week tooltip ends six days after the start and uses full month names, for
				// example "March 3-March 9".
				long toolDate = DateTimeUtils.addDays(dt, 6);
				tooltips[ix] += "-" + tooltipDF.format(new Date(toolDate));
			}
		}
		
		// The layout matches getHourCategories: ids, labels, tooltips, short labels.
		String[][] retVal = new String[4][];
		retVal[0] = catIds;
		retVal[1] = dateValues;
		
		retVal[2] = tooltips;
		retVal[3] = shortValues;
		return retVal;
	}
	
	/**
	 * Creates the data categories for a distribution by hour. 
	 * The category IDs are the hours of the day.
	 */
	private String[][] getHourCategories(int startHour,int endHour) {
		// Builds one category per hour from startHour to endHour inclusive, and none if startHour
		// exceeds endHour.
		List<String> catIds = new ArrayList<String>();
		List<String> categories = new ArrayList<String>();
		
		List<String> tooltips = new ArrayList<String>();
		
		for(int ix = startHour; ix <= endHour; ix++) {
			catIds.add(String.valueOf(ix));
			String hour = DateTimeUtils.formatHourNumber(ix);
			categories.add(hour); 
			// The tooltip's end hour wraps from 23 back to 0, so the last hour of the day reads as
			// ending at midnight.
			String tooltip = hour + "-" + DateTimeUtils.formatHourNumber(ix < 23 ? ix + 1 : 0);
			tooltips.add(tooltip);
		}
		
		int size = catIds.size();
		String[][] retVal = new String[4][];
		retVal[0] = catIds.toArray(new String[size]);
		retVal[1] = categories.toArray(new String[size]);
		retVal[2] = tooltips.toArray(new String[size]);
		// The short-label slot shares the tooltip array rather than a copy, so writing into one
		// changes the other.
		retVal[3] = retVal[2];
		return retVal;
	}


	
}
