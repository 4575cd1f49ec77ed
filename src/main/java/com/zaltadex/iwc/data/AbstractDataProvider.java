package com.zaltadex.iwc.data;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for data providers that combine detailed and summary data.
 *
 */
public abstract class AbstractDataProvider {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected IgniteParameterService parameterService;
	
	/**
	 * Set the Parameter Service. 
	 * @param parameterService The {@link IgniteParameterService} to use.
	 */
	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	/**
	 * Whether or not the specified request can use Hourly Summary Data. 
	 * @param request The data request to consider.
	 * @return True if the provided request can use Hourly Summary Data, false otherwise.
	 */
	protected abstract boolean canUseHourlySummaryData(DetailDataRequest request);

	/**
	 * Whether or not the specified request can use Ten Minute Summary Data. 
	 * @param request The data request to consider.
	 * @return True if the provided request can use Ten Minute Summary Data Data, false otherwise.
	 */
	protected abstract boolean canUseTenMinuteSummaryData(DetailDataRequest request);

	/**
	 * Return the range of time for which Ten Minute Summary Data is available for the specified 
	 * Database or Instance, as an array holding the start time and end time. 
	 * 
	 * @param databaseId The database or instance id to consider.
	 */
	protected abstract long[] getTenMinuteSummaryDataRange(String databaseId);

	/**
	 * Return the range of time for which Hourly Summary Data is available for the specified 
	 * Database or Instance, as an array holding the start time and end time. 
	 * 
	 * @param databaseId The database or instance id to consider.
	 */
	protected abstract long[] getHourlySummaryDataRange(String databaseId);

	/**
	 * Build optimal time ranges of data to use for the specified request. 
	 * @param dataRequest The incoming data request. 
	 * @return A {@link DataSourceTimeRange} object that describes the time ranges of data that 
	 * should be used to generate the requested dataset. 
	 */
	protected DataSourceTimeRange getDataSourceTimeRanges(DetailDataRequest dataRequest) {
		// NOTE the end time can sometimes be left unspecified (a value of zero or less) to signify that the chart should
		// use the current time as the end time.
		long startTime = dataRequest.getStartTime();
		long endTime = dataRequest.getEndTime();
		boolean endTimeUnspecified = endTime <= 0;
		long effectiveEndTime = endTimeUnspecified ? System.currentTimeMillis() : endTime;
		// The raw end time is stored, so zero or less still marks "until now"; effectiveEndTime is
		// used only for the coverage math.
		DataSourceTimeRange dataSourceTimeRanges = new DataSourceTimeRange(startTime, endTime);
		
		long[] firstTenMinuteDataTimeRange = new long[2];
		long[] secondTenMinuteDataTimeRange = new long[2];
		long[] hourlySummaryTimeRange = new long[2];
		
		// Start and end of the time span covered by summary data. An end time of zero means 
		// that no summary data is used.
		long summaryStartTime = effectiveEndTime;
		long summaryEndTime = 0;
		
		// Parse the request to see if there is hour summary data and/or ten minute summary available
		// for the requested time spans...
		boolean hourlyDataIsUsed = false;
		if (canUseHourlySummaryData(dataRequest)) {
			long[] rawHourSummaryTimeRange = getHourlySummaryDataRange(dataRequest.getDatabaseId());
			// The hourly range is taken first. Ten minute ranges are then fitted before it and
			// after it, and detail data fills whatever is left.
			long[] usableHourSummaryTimeRange = coverIntervalByHourlySummaryData(startTime, effectiveEndTime, rawHourSummaryTimeRange[0], rawHourSummaryTimeRange[1]);
			if (usableHourSummaryTimeRange[0] > 0) {
				// Hourly Summary Data will be used.
				hourlySummaryTimeRange = usableHourSummaryTimeRange;
				summaryStartTime = usableHourSummaryTimeRange[0];
				summaryEndTime = usableHourSummaryTimeRange[1];
				hourlyDataIsUsed = true;
			}
		}

		// Number of ranges of ten minute summary data that will be used.
		int tenMinuteRangeCount = 0;
		if (canUseTenMinuteSummaryData(dataRequest)) {
			long[] tenMinuteSummaryTimeRange = getTenMinuteSummaryDataRange(dataRequest.getDatabaseId());
			
			long tenMinuteDataAvailableStartTime = tenMinuteSummaryTimeRange[0];
			long tenMinuteDataAvailableEndTime = tenMinuteSummaryTimeRange[1];
			
			// Parse for initial usable ten minute summary data interval...
			if (summaryStartTime > DateTimeUtils.truncateToTenMinuteBoundary(startTime)) {
				long[] initialTimeRange = coverIntervalByTenMinuteSummaryData(startTime, summaryStartTime, tenMinuteDataAvailableStartTime, tenMinuteDataAvailableEndTime, false, hourlyDataIsUsed);
				if (initialTimeRange[0] > 0) {
					firstTenMinuteDataTimeRange = initialTimeRange;
					summaryStartTime = initialTimeRange[0];
					// When hourly data is used, it already sets the end of coverage; the leading
					// ten minute range only moves the start earlier.
					if (!hourlyDataIsUsed)
						summaryEndTime = initialTimeRange[1];
					tenMinuteRangeCount++;
				}
			}

			// Parse for final usable ten minute summary data interval...
			if (summaryEndTime > 0 && summaryEndTime < DateTimeUtils.truncateToTenMinuteBoundary(effectiveEndTime)) {
				long[] terminalTimeRange = coverIntervalByTenMinuteSummaryData(summaryEndTime, effectiveEndTime, tenMinuteDataAvailableStartTime, tenMinuteDataAvailableEndTime, true, false);
				if (terminalTimeRange[0] > 0) {
					if (tenMinuteRangeCount == 0) {
						firstTenMinuteDataTimeRange = terminalTimeRange;
					} else {
						secondTenMinuteDataTimeRange = terminalTimeRange;
					} 
					summaryEndTime = terminalTimeRange[1];
					tenMinuteRangeCount++;
				}
			}
		}
		
		// Detailed data covers the gaps before and after the summary data.
		int gapIntervalNumber = 0;
		long[] firstDetailDataTimeRange = new long[2];
		long[] secondDetailDataTimeRange = new long[2];
		
		// Check for an initial interval of missing coverage between our start time and the summary data.
		if (summaryStartTime > startTime) {
			// When no summary data is used and the end is open, the detail range keeps the raw
			// end, zero or less, so it means "current time".
			if (endTimeUnspecified && summaryEndTime == 0) {
				// No summary data is used, so detailed data covers the whole span up to the current time.
				firstDetailDataTimeRange = new long[] { startTime, endTime };
			} else {
				firstDetailDataTimeRange = new long[] { startTime, summaryStartTime };
			}
			gapIntervalNumber++;
		}
		
		// Check for a final interval of missing coverage between the summary data and our end time.
		if (summaryEndTime > 0 && (summaryEndTime < endTime || endTimeUnspecified)) {
			if (gapIntervalNumber == 0) {
				firstDetailDataTimeRange = new long[] { summaryEndTime, endTime };
			} else {
				secondDetailDataTimeRange = new long[] { summaryEndTime, endTime };
			}
			gapIntervalNumber++;
		}

		dataSourceTimeRanges.setFirstDetailTimeRange(firstDetailDataTimeRange);
		dataSourceTimeRanges.setSecondDetailTimeRange(secondDetailDataTimeRange);
		dataSourceTimeRanges.setFirstTenMinuteSummaryTimeRange(firstTenMinuteDataTimeRange);
		dataSourceTimeRanges.setSecondTenMinuteSummaryTimeRange(secondTenMinuteDataTimeRange);
		dataSourceTimeRanges.setHourlySummaryTimeRange(hourlySummaryTimeRange);
		
		logDataSourceTimeRange(startTime, endTime, dataSourceTimeRanges);
		
		return dataSourceTimeRanges;
	}
	
	/**
	 * Given an interval of time and a range of available Hourly Summary Data, This method will return the range of 
	 * Hourly Summary Data that can be used for the interval, if any. 
	 * 
	 * @param rangeStartTime The start time of the time span to evaluate. 
	 * @param rangeEndTime The end time of the time span to evaluate.
	 * @param hourlySummaryStartTime The start time of the available Hourly Summary Data.
	 * @param hourlySummaryEndTime The end time of the available Hourly Summary Data. 
	 * @return Hourly Summary Data end and start time that can be used for the interval, 
	 * or {0,0} if no Hourly Summary Data should be used for the specified time span.
	 */
	private long[] coverIntervalByHourlySummaryData(long rangeStartTime, long rangeEndTime, long hourlySummaryStartTime, long hourlySummaryEndTime) {
		long[] usableTimeRange = new long[2];
		
		// Is any hourly summary data available at the moment?
		boolean noHourlySummaryData = hourlySummaryStartTime <= 0;
		
		// Does the requested time range overlap with summarized data?
		boolean dataRequestOverlapsSummarizedData = (rangeStartTime < hourlySummaryEndTime) && (rangeEndTime > hourlySummaryStartTime);
		
		if (noHourlySummaryData 
				|| !dataRequestOverlapsSummarizedData) {
			return usableTimeRange;
		}
		
		long requestHourDataStartTime;
		long requestHourDataEndTime;
		
		DatasetTimeRange datasetTimeRange = new DatasetTimeRange(rangeStartTime, rangeEndTime);
		
		// First we have to decide where the summary data window will start and end.
		// The Hourly Summary Data exist on hour boundaries, so the window is limited 
		// to the hour boundaries of the requested range.
		if (hourlySummaryStartTime <= datasetTimeRange.getStartHourTime()) {
			requestHourDataStartTime = datasetTimeRange.getStartHourTime();
		}
		// The summary data starts at or after the last hour boundary of the range.
		else if (hourlySummaryStartTime >= datasetTimeRange.getEndHourTime()) {
			return usableTimeRange;
		} else {
			requestHourDataStartTime = hourlySummaryStartTime;
		}
		
		if (hourlySummaryEndTime >= datasetTimeRange.getEndHourTime()) {
			requestHourDataEndTime = datasetTimeRange.getEndHourTime();
		} else {
			requestHourDataEndTime = hourlySummaryEndTime;
		}
		
		usableTimeRange[0] = requestHourDataStartTime;
		usableTimeRange[1] = requestHourDataEndTime;
		return usableTimeRange;
	}

	/**
	 * Given an interval of time and a range of available Ten Minute Summary Data, This method will return the range of 
	 * Ten Minute Summary Data that can be used for the interval, if any. 
	 * 
	 * @param rangeStartTime The start time of the time span to evaluate.
	 * @param rangeEndTime The end time of the time span to evaluate.
	 * @param tenMinuteSummaryStartTime The start time of the available Ten Minute Summary Data.
	 * @param tenMinuteSummaryEndTime The end time of the available Ten Minute Summary Data.
	 * @param checkStartTimeRequirements Whether the time span must start within the summary data, on a ten minute boundary.
	 * @param checkEndTimeRequirements Whether the time span must end within the summary data, on a ten minute boundary.
	 * @return Ten Minute Summary Data end and start time that can be used for the interval, 
	 * or {0,0} if no Ten Minute Summary Data should be used for the specified time span.
	 */
	private long[] coverIntervalByTenMinuteSummaryData(
			long rangeStartTime,
			long rangeEndTime,
			long tenMinuteSummaryStartTime,
			long tenMinuteSummaryEndTime,
			boolean checkStartTimeRequirements,
			boolean checkEndTimeRequirements) {
		long[] usableTimeRange = new long[2];
		
		// Is any ten minute summary data available at the moment?
		boolean noTenMinuteSummaryData = tenMinuteSummaryStartTime <= 0;
		
		// Does the requested time range overlap with summarized data?
		boolean dataRequestOverlapsSummarizedData = (rangeStartTime < tenMinuteSummaryEndTime) && (rangeEndTime > tenMinuteSummaryStartTime);
		
		if (noTenMinuteSummaryData 
				|| !dataRequestOverlapsSummarizedData) {
			return usableTimeRange;
		}
		
		// The trailing range must start exactly where earlier coverage ends, so a start outside
		// the data or off a ten minute boundary makes it unusable instead of being trimmed.
		if (checkStartTimeRequirements) {
			// The start time must lie within the summary data and on a ten minute boundary.
			if (tenMinuteSummaryStartTime > rangeStartTime ||
					(rangeStartTime != DateTimeUtils.truncateToTenMinuteBoundary(rangeStartTime)))
				return usableTimeRange;
		}
		
		// The leading range next to hourly data must end exactly at the hourly start, so it is
		// rejected rather than trimmed.
		if (checkEndTimeRequirements) {
			// The end time must lie within the summary data and on a ten minute boundary.
			if (rangeEndTime > tenMinuteSummaryEndTime ||
								(rangeEndTime != DateTimeUtils.truncateToTenMinuteBoundary(rangeEndTime)))
				return usableTimeRange;
		}
		
		long requestTenMinuteDataStartTime;
		long requestTenMinuteDataEndTime;
		
		DatasetTimeRange datasetTimeRange = new DatasetTimeRange(rangeStartTime, rangeEndTime);
		
		// The Ten Minute Summary Data exist on Ten Minute boundaries, but a request may require
		// summary time intervals that are NOT multiples of ten minutes. 
		if (tenMinuteSummaryStartTime <= datasetTimeRange.getStartTenMinuteTime()) {
			requestTenMinuteDataStartTime = datasetTimeRange.getStartTenMinuteTime();
		}
		// The summary data starts at or after the last ten minute boundary of the range.
		else if (tenMinuteSummaryStartTime >= datasetTimeRange.getEndTenMinuteTime()) {
			return usableTimeRange;
		} else {
			requestTenMinuteDataStartTime = tenMinuteSummaryStartTime;
		}
		
		if (tenMinuteSummaryEndTime >= datasetTimeRange.getEndTenMinuteTime()) {
			requestTenMinuteDataEndTime = datasetTimeRange.getEndTenMinuteTime();
		} else {
			requestTenMinuteDataEndTime = tenMinuteSummaryEndTime;
		}
			
		usableTimeRange[0] = requestTenMinuteDataStartTime;
		usableTimeRange[1] = requestTenMinuteDataEndTime;
		return usableTimeRange;
	}

	/**
	 * Log out a readable form of the client's data request.
	 * @param startTime The start time of the requested time span.
	 * @param endTime The end time of the requested time span.
	 * @param dataRanges The resulting data ranges that will be used to generate the result.
	 */
	private void logDataSourceTimeRange(long startTime, long endTime, DataSourceTimeRange dataRanges) {
		// Returns early so the date formatting cost is only paid when debug logging is on.
		if (!logger.isDebugEnabled())
			return;
		SimpleDateFormat sdf = DateFormatFactory.getDateTimeFormat();
		logger.debug("Evaluation of summary data usage " +
				"[dataStart={}, dataEnd={}, hourlySummaryStart={}, hourlySummaryEnd={}, tenMinuteSummary1Start={}, tenMinuteSummary1End={}, tenMinuteSummary2Start={}, tenMinuteSummary2End={}]",
				sdf.format(new Date(startTime)), sdf.format(new Date(endTime)),
				sdf.format(new Date(dataRanges.getHourlySummaryStartTime())), sdf.format(new Date(dataRanges.getHourlySummaryEndTime())),
				sdf.format(new Date(dataRanges.getFirstTenMinuteSummaryStartTime())), sdf.format(new Date(dataRanges.getFirstTenMinuteSummaryEndTime())),
				sdf.format(new Date(dataRanges.getSecondTenMinuteSummaryStartTime())), sdf.format(new Date(dataRanges.getSecondTenMinuteSummaryEndTime())));
		if (dataRanges.getUseHourlySummaryData()) {
			logger.debug("Using hourly summary data between {} and {}", 
					sdf.format(new Date(dataRanges.getHourlySummaryStartTime())),
					sdf.format(new Date(dataRanges.getHourlySummaryEndTime())));
		} else {
			logger.debug("No hourly summary data will be used for chart creation");
		}
		if (dataRanges.getUseTenMinuteSummaryData()) {
			String message = "Using ten minute summary data between " 
					+ sdf.format(new Date(dataRanges.getFirstTenMinuteSummaryStartTime()))
					+ " and " 
					+ sdf.format(new Date(dataRanges.getFirstTenMinuteSummaryEndTime()));
			if (dataRanges.getUseTwoSetsOfTenMinuteSummaryData()) {
				message += ", and also between "
						+ sdf.format(new Date(dataRanges.getSecondTenMinuteSummaryStartTime()))
						+ " and "
						+ sdf.format(new Date(dataRanges.getSecondTenMinuteSummaryEndTime()));
			}
			logger.debug(message);
		} else {
			logger.debug("No ten minute summary data will be used for chart creation");
		}
		if (dataRanges.getUseDetailData()) {
			String message;
			if (dataRanges.getUseTwoSetsOfDetailedData()) {
				message = "Using detailed data from " 
						+ sdf.format(new Date(dataRanges.getFirstDetailStartTime()))
						+ " to "
						+ sdf.format(new Date(dataRanges.getFirstDetailEndTime()))
						+ " and from " 
						+ sdf.format(new Date(dataRanges.getSecondDetailStartTime()))
						+ " to ";
				// An end of zero or less is the "until now" marker set by getDataSourceTimeRanges.
				if (dataRanges.getSecondDetailEndTime() > 0) {
					message += sdf.format(new Date(dataRanges.getSecondDetailEndTime()));
				} else {
					message += "[current time]";
				}
			} else {
				message = "Using detailed data from " 
						+ sdf.format(new Date(dataRanges.getFirstDetailStartTime()))
						+ " to ";
				if (dataRanges.getFirstDetailEndTime() > 0) {
					message += sdf.format(new Date(dataRanges.getFirstDetailEndTime()));
				} else {
					message += "[current time]";
				}
			}
			logger.debug(message);
		} else {
			logger.debug("No detailed data will be used for chart creation");			
		}
	}

}
