/*
 * Builds deadlock count charts and forwards list lookups, single-deadlock lookups and mail sending
 * to the injected DAO, chart service and mail service. Trend charts take the caller's start and
 * end directly. Detail charts first reconcile an interval string, a time-range string, an optional
 * custom date range and a breadcrumb lower bound into one start, end and slice interval. Both
 * chart kinds use the same presentation settings and a chart size with its second dimension fixed
 * at 200. The chart service renders the result, which is wrapped with the database and the final
 * time range.
 */
package com.zaltadex.iwc.deadlock.service;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.TrendDataUtils;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.deadlock.DeadlockList;
import com.zaltadex.iwc.deadlock.DeadlockWrapper;
import com.zaltadex.iwc.deadlock.charts.DeadlockTrendCharts;
import com.zaltadex.iwc.deadlock.dao.DeadlockDataDaoImpl;
import com.zaltadex.iwc.deadlock.mail.DeadlockMailProperties;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.mail.message.DeadlockMailMessage;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.web.data.BreadCrumbUtility;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeadlockDataServiceImpl implements DeadlockDataService {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(DeadlockDataServiceImpl.class);

	private DeadlockDataDaoImpl deadlockDataDao;
	private ChartServices chartServices;
	private MailService mailService;

	/**
	 * @param deadlockDataDao
	 *            the deadlockDataDao to set
	 */
	public void setDeadlockDataDao(DeadlockDataDaoImpl deadlockDataDao) {
		this.deadlockDataDao = deadlockDataDao;
	}

	/**
	 * @param chartServices
	 *            the chartServices to set
	 */
	public void setChartServices(ChartServices chartServices) {
		this.chartServices = chartServices;
	}

	/**
	 * @param mailService
	 *            the mailService to set
	 */
	public void setMailService(MailService mailService) {
		this.mailService = mailService;
	}

	@Override
	public DeadlockList getDeadlockList(MonitoredDatabase database,
			long startTime, long endTime) {
		return deadlockDataDao.getDeadlockList(database, startTime,
				endTime);
	}

	@Override
	public DeadlockTrendCharts getDeadlockTrendCharts(
			MonitoredDatabase database, long startTime, long endTime, String title, ChartSize size) {
		// The trend chart is rendered from properties built with the fixed-size chart and wrapped
		// together with the caller's time range.
		DataDimensionChartProperties chartProperties = getDeadlockTrendChartProperties(
				database, startTime, endTime, getChartSize(size));
		DataDimensionChartResult chartResult = chartServices
				.generateDataDimensionChart(chartProperties);
		// The stored range keeps the caller's endTime, not the endTime - 1 used inside the
		// properties.
		DeadlockTrendCharts charts = new DeadlockTrendCharts(database,
				new long[] { startTime, endTime });
		charts.setDeadlockCountChartResult(chartResult);
		return charts;
	}

	@Override
	public DeadlockTrendCharts getDeadlockDetailCharts(Repository repository, MonitoredDatabase database,
			long timeSliceStart, long timeSliceEnd, String customTimeRange, String timeRangeInSeconds, String intervalInSeconds, String breadcrumbTrail,
			ChartSize size) {

		// interval is the one the chart uses. It comes first from intervalInSeconds, then from
		// timeRangeInSeconds, and finally defaults to ONE_HOUR.
		TimeSliceInterval interval = null;
		TimeSliceInterval timeSliceInterval = null;
		TimeSliceInterval timeRangeIntervalInSeconds = null;

		if (StringUtils.hasText(intervalInSeconds)) {
			// Non-numeric text or a duration that the lookup rejects ends in the empty catch and
			// leaves these variables null, so the later fallbacks apply.
			try {
				timeSliceInterval = TimeSliceInterval
						.getIntervalFromDurationInSeconds(Integer.parseInt(intervalInSeconds));
				interval = timeSliceInterval;
			} catch (Exception ex) {

			}
		}

		if (StringUtils.hasText(timeRangeInSeconds)) {
			try {
				int seconds = Integer.parseInt(timeRangeInSeconds);
				timeRangeIntervalInSeconds = TimeSliceInterval
						.getIntervalFromDurationInSeconds(seconds);
				// This fills the chart interval only when intervalInSeconds gave none. For
				// example, with "300" and "3600", the chart uses the 300-second interval and the
				// range interval comes from 3600.
				if (interval == null) {
					interval = TimeSliceInterval
							.getIntervalFromDurationInSeconds(seconds);
				}
			} catch (Exception ex) {

			}
		}
		if (interval == null) {
			interval = TimeSliceInterval.ONE_HOUR;
		}
		// Any non-empty customTimeRange selects the custom path below, which recomputes the
		// interval from the final start and end.
		boolean setcustomTime = false;
		if (StringUtils.hasText(customTimeRange)) {
			setcustomTime = true;
		}

		DetailChartProperties chartProperties = getDeadlockChartPropertiesDetail(repository,
				database, getChartSize(size));

		/**
		 * When both intervals are given, the end follows the time range interval.
		 */
		if (timeSliceInterval != null && timeRangeIntervalInSeconds != null) {
			// For example, a start of 1,000,000 with a range interval of 3,600,000 ms gives an end
			// of 4,600,000.
			timeSliceEnd = timeSliceStart
					+ timeRangeIntervalInSeconds.getIntervalInMillis();
		}

		if (setcustomTime) {
			// The text holds the start and end separated by ";99", and each half is parsed with
			// the JavaScript short date format.
			String[] s = customTimeRange.split(";99");
			String timeSliceStartTime = s[0];
			String timeSliceEndTime = s[1];

			// if parsing fails, the times parsed so far are kept
			try {
				timeSliceStart = DateFormatFactory.getJavascriptShortDateFormat().parse(
						timeSliceStartTime).getTime();
				timeSliceEnd = DateFormatFactory.getJavascriptShortDateFormat()
						.parse(timeSliceEndTime).getTime();
			} catch (ParseException e) {
				LOGGER.warn(
						"Unable to get the custom time start and end times", e);
			}
			// Index 1 of the breadcrumb values is read as a lower bound in milliseconds. When it
			// is present, it clamps the window to at most one range interval.
			String[] inlineValues = BreadCrumbUtility.getLastBCTime(
					breadcrumbTrail, "", "");
			String lowerBound = inlineValues[1];
			if (StringUtils.hasText(lowerBound)) {

				long lowerBoundValue = Long.parseLong(lowerBound);
				/**
				 * Without a time range interval, fall back to the chart interval.
				 */
				if (timeRangeIntervalInSeconds == null) {
					timeRangeIntervalInSeconds = interval;
				}

				// Worked case: start 1,000,000, end 10,000,000, lower bound 2,000,000 and a range
				// of 3,600,000 ms. The start becomes 2,000,000, tempEnd is 5,600,000, and the end
				// shrinks to 5,600,000.
				if (lowerBoundValue > timeSliceStart) {
					timeSliceStart = lowerBoundValue;
					long tempEnd = timeSliceStart
							+ timeRangeIntervalInSeconds.getIntervalInMillis();
					if (tempEnd < timeSliceEnd) {
						timeSliceEnd = tempEnd;
					}
				} else {
					// When the bound is at or before the start, the start stays and only the end
					// is capped. For example, a bound of 500,000 with 3,600,000 ms caps the end at
					// 4,100,000.
					long tempEnd = lowerBoundValue
							+ timeRangeIntervalInSeconds.getIntervalInMillis();
					if (tempEnd < timeSliceEnd) {
						timeSliceEnd = tempEnd;
					}
				}
			}

			// The interval is derived from the final window in seconds. The 5,600,000 minus
			// 2,000,000 ms window above gives 3600.
			TimeSliceInterval customInterval = TimeSliceInterval
					.getTimeSliceIntervalForDuration((timeSliceEnd - timeSliceStart) / 1000);

			chartProperties.setTimesliceRangeAndInterval(timeSliceStart,
					timeSliceEnd, customInterval);

		} else {
			// Non-custom requests keep the passed start and the end adjusted above, together with
			// the interval chosen earlier.
			chartProperties.setTimesliceRangeAndInterval(timeSliceStart,
					timeSliceEnd, interval);
		}

		DataDimensionChartResult chartResult = chartServices
				.generateDataDimensionChart(chartProperties);
		// The charts record the final, possibly clamped, range rather than the one passed in.
		DeadlockTrendCharts charts = new DeadlockTrendCharts(database,
				new long[] { timeSliceStart, timeSliceEnd });
		charts.setDeadlockCountChartResult(chartResult);
		return charts;
	}

	@Override
	public DeadlockWrapper getDeadlock(Integer databaseId, String deadlockId) {
		return deadlockDataDao.getDeadlockWrapper(databaseId, deadlockId);
	}

	@Override
	public void mailDeadlock(DeadlockMailProperties deadlockMailProperties) {
		// The mail properties are wrapped in a deadlock message, and delivery is left to the mail
		// service.
		DeadlockMailMessage message = new DeadlockMailMessage(deadlockMailProperties);
		mailService.sendMail(message);
	}

	private DataDimensionChartProperties getDeadlockTrendChartProperties(
			MonitoredDatabase database, long startTime, long endTime, ChartSize size) {
		TrendChartProperties chartProperties = new TrendChartProperties(
				database, TrendChart.DEADLOCK_COUNTS);

		// always use user-defined duration
		chartProperties.getTemporalProperties().setDataDuration(
				TrendDataDuration.USER_DEFINED);

		chartProperties.setIncludeDateRangeInTitle(false);

		// Subtract one millisecond from end time to make it exclusive
		chartProperties.getTemporalProperties().setCustomDateRange(startTime,
				endTime - 1);

		chartProperties.setOverrideCache(true);

		// Granularity is computed from the caller's start and end. Partial-day durations are then
		// allowed only at MINUTE granularity.
		TrendDataGranularity granularity = TrendDataUtils
				.determineGranularity(startTime, endTime, chartProperties);
		chartProperties.setGranularity(granularity);

		chartProperties.getTemporalProperties().setAllowPartialDayDuration(
				granularity == TrendDataGranularity.MINUTE);
		// Clicks on both category labels and chart markers drill down to the clicked category.
		chartProperties
				.setCategoryLabelClickAction(ChartItemClickAction.DRILLDOWN_TO_CATEGORY);
		chartProperties
				.setChartMarkerClickAction(ChartItemClickAction.DRILLDOWN_TO_CATEGORY);

		ChartAttributes chartAttributes = chartProperties.getChartAttributes();
		chartAttributes.setShowTitle(false);
		chartAttributes.setChartSize(size);
		chartAttributes.setValueAxisLabel(0, "Deadlocks");
		chartAttributes.setShowLegend(false);
		chartAttributes.setIntegerOnlyValueAxis(true);

		return chartProperties;
	}

	/**
	 * These detail properties share the trend chart's presentation settings but carry no time
	 * range or interval. getDeadlockDetailCharts sets those afterwards through
	 * setTimesliceRangeAndInterval.
	 */
	private DetailChartProperties getDeadlockChartPropertiesDetail(
			Repository repository,
			MonitoredDatabase database, ChartSize size) {
		DetailChartProperties chartProperties = new DetailChartProperties(
				repository, database, DetailChart.TIMESLICE_DEADLOCK_COUNTS);

		chartProperties.setIncludeDateRangeInTitle(false);

		chartProperties.setOverrideCache(true);

		ChartAttributes chartAttributes = chartProperties.getChartAttributes();
		chartAttributes.setShowTitle(false);
		chartAttributes.setChartSize(size);
		chartAttributes.setValueAxisLabel(0, "Deadlocks");
		chartAttributes.setShowLegend(false);
		chartAttributes.setIntegerOnlyValueAxis(true);

		return chartProperties;
	}

	private ChartSize getChartSize(ChartSize size) {
		// The caller's width is kept, and 200 is fixed as the second size argument, so every
		// deadlock chart shares that dimension.
		return ChartSize.getCustomSize(size.getWidth(), 200);
	}

}
