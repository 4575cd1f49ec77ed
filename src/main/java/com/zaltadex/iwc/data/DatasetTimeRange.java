package com.zaltadex.iwc.data;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

/**
 * Class that determines details about the return data based on a start and end time
 * used when retrieving data from Ignite.
 */
public class DatasetTimeRange
{
	private long datasetStartTime;
	private long datasetEndTime;
	private long startTenMinuteTime;
	private long endTenMinuteTime;
	private long startHourTime;
	private long endHourTime;
	
	public DatasetTimeRange(long datasetStartTime, long datasetEndTime)
	{
		this.datasetStartTime = datasetStartTime;
		this.datasetEndTime = datasetEndTime;
		
		parseTimes();
	}

	public long getDatasetStartTime()
	{
		return datasetStartTime;
	}

	public long getDatasetEndTime()
	{
		return datasetEndTime;
	}

	public long getStartHourTime()
	{
		return startHourTime;
	}

	public long getEndHourTime()
	{
		return endHourTime;
	}

	public long getStartTenMinuteTime()
	{
		return startTenMinuteTime;
	}

	public long getEndTenMinuteTime()
	{
		return endTenMinuteTime;
	}

	/**
	 * Return whether or not the data for this range doesn't have an end time, and therefore contains real-time information.
	 */
	public boolean isRealTimeDataset()
	{
		return getDatasetEndTime() == 0;
	}
	
	/**
	 * Start times are rounded up to the next full bucket when they are not already aligned, so
	 * partial leading buckets are skipped. For example, 10:05 gives an hour start of 11:00 and a
	 * ten-minute start of 10:10.
	 */
	private void parseTimes()
	{
		long startHour = DateTimeUtils.truncateToTopOfHour(datasetStartTime);
		long startTenMinute = DateTimeUtils.truncateToTenMinuteBoundary(datasetStartTime);
		
		//We want to determine if the Start Time passed in is on an hour boundary. If it isn't, full 
		//hour data will not be available
		if (startHour == datasetStartTime)
		{
			startHourTime = datasetStartTime;
		}
		else
		{
			startHourTime = startHour + (60L * 60L * 1000L);
		}
		
		//We want to determine if the Start Time passed in is on a 10 minute boundary. If it isn't, full 
		//10 minute data will not be available
		if (startTenMinute == datasetStartTime)
		{
			startTenMinuteTime = datasetStartTime;
		}
		else
		{
			startTenMinuteTime = startTenMinute + (10L * 60L * 1000L);
		}
		
		// End times are rounded down. An end of zero or less means real-time, so the current clock
		// time, read once here, is used instead, and the result depends on when the object is
		// built.
		if (datasetEndTime > 0)
		{
			endHourTime = DateTimeUtils.truncateToTopOfHour(datasetEndTime);
			endTenMinuteTime = DateTimeUtils.truncateToTenMinuteBoundary(datasetEndTime);
		}
		else
		{
			long currentTime = System.currentTimeMillis();
			
			endHourTime = DateTimeUtils.truncateToTopOfHour(currentTime);
			endTenMinuteTime = DateTimeUtils.truncateToTenMinuteBoundary(currentTime);
		}
	}
}
