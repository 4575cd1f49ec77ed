/*
 * Describes which Ignite data sources a query should read and over what times. It holds up to two
 * detail ranges, up to two ten-minute summary ranges and one hourly summary range, each as a start
 * and end long. A range counts as in use only when its start is above zero, and every use and
 * count getter derives its answer from the starts alone. An end of zero or less marks an open
 * range. The constructor supplies the first detail range, and the array setters fill the others.
 */
package com.zaltadex.iwc.data;

/**
 * Class used to determine start / end times for result data when querying
 * the detail, ten minute summary and hourly summary data sources in Ignite.
 */
public class DataSourceTimeRange
{
	/**
	 * Detail ends are stored exactly as given, so an end of zero or less here is what
	 * getIncludesRealtimeData reports as real time.
	 */
	private long detailStartTime1;
	private long detailEndTime1;
	private long detailStartTime2;
	private long detailEndTime2;
	private long tenMinuteSummaryStartTime1;
	private long tenMinuteSummaryEndTime1;
	private long tenMinuteSummaryStartTime2;
	private long tenMinuteSummaryEndTime2;
	/**
	 * Only one hourly range exists, so hourly use is a single yes or no with no count.
	 */
	private long hourlySummaryStartTime;
	private long hourlySummaryEndTime;
	
	/**
	 * Required method for instantiation of an instance of DataSourceTimeRange. Need to at least have valid detailed times.
	 */
	public DataSourceTimeRange(long detailStartTime1, long detailEndTime1)
	{
		this.detailStartTime1 = detailStartTime1;
		this.detailEndTime1 = detailEndTime1;
	}
	
	public boolean getUseHourlySummaryData()
	{
		return hourlySummaryStartTime > 0;
	}
	
	public boolean getUseTenMinuteSummaryData()
	{
		return tenMinuteSummaryStartTime1 > 0;
	}
	
	public boolean getUseTwoSetsOfTenMinuteSummaryData()
	{
		return tenMinuteSummaryStartTime1 > 0 &&
			   tenMinuteSummaryStartTime2 > 0;
	}
	
	/**
	 * Example: first start 5000 and second start 0 give 1. A second start set while the first is 0
	 * still gives 0, because the first start gates the count.
	 */
	public int getNumberOfTenMinuteSummaryDatasets()
	{
		if (getUseTenMinuteSummaryData() == true)
		{
			return tenMinuteSummaryStartTime2 > 0 ? 2 : 1;
		}
		else
		{
			return 0;
		}
	}
	
	public boolean getUseDetailData()
	{
		return detailStartTime1 > 0;
	}
	
	public boolean getUseTwoSetsOfDetailedData()
	{
		return detailStartTime1 > 0 &&
			   detailStartTime2 > 0;
	}
	
	public int getNumberOfDetailedDatasets()
	{
		if (getUseDetailData() == true)
		{
			return detailStartTime2 > 0 ? 2 : 1;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Index 0 checks the first detail end and index 1 the second; an end never set stays 0 and so
	 * counts as real time.
	 */
	public boolean getIncludesRealtimeData(int datasetIndex)
	{
		if (datasetIndex == 0)
		{
			return detailEndTime1 <= 0;
		}
		else if(datasetIndex == 1)
		{
			return detailEndTime2 <= 0;
		}
		else
		{
			throw new IllegalArgumentException("Invalid DetailedDatasetIndex ["+datasetIndex+"]: Only two detailed datasets supported ");
		}
	}

	public long getEarliestDetailStartTime()
	{
		return detailStartTime1;
	}
	
	/**
	 * Reads elements 0 and 1 as start and end, so the array needs at least two entries; unlike the
	 * summary setters, the end is kept unchanged.
	 */
	public void setFirstDetailTimeRange(long[] timeRange)
	{
		this.detailStartTime1 = timeRange[0];
		this.detailEndTime1 = timeRange[1];
	}

	public long getFirstDetailStartTime()
	{
		return detailStartTime1;
	}

	public long getFirstDetailEndTime()
	{
		return detailEndTime1;
	}

	public void setSecondDetailTimeRange(long[] timeRange)
	{
		this.detailStartTime2 = timeRange[0];
		this.detailEndTime2 = timeRange[1];
	}

	public long getSecondDetailStartTime()
	{
		return detailStartTime2;
	}

	public long getSecondDetailEndTime()
	{
		return detailEndTime2;
	}
	
	/**
	 * A positive end is moved back by 1000 so the range stops just before the given end, for
	 * example an end of 600000 becomes 599000. An end of zero or less is stored as 0.
	 */
	public void setFirstTenMinuteSummaryTimeRange(long[] timeRange)
	{
		this.tenMinuteSummaryStartTime1 = timeRange[0];
		
		if (timeRange[1] > 0)
		{
			this.tenMinuteSummaryEndTime1 = timeRange[1] - 1000;
		}
		else
		{
			this.tenMinuteSummaryEndTime1 = 0;
		}
	}

	public long getFirstTenMinuteSummaryStartTime()
	{
		return tenMinuteSummaryStartTime1;
	}

	public long getFirstTenMinuteSummaryEndTime()
	{
		return tenMinuteSummaryEndTime1;
	}
	
	public void setSecondTenMinuteSummaryTimeRange(long[] timeRange)
	{
		this.tenMinuteSummaryStartTime2 = timeRange[0];
		
		if (timeRange[1] > 0)
		{
			this.tenMinuteSummaryEndTime2 = timeRange[1] - 1000;
		}
		else
		{
			this.tenMinuteSummaryEndTime2 = 0;
		}
	}

	public long getSecondTenMinuteSummaryStartTime()
	{
		return tenMinuteSummaryStartTime2;
	}

	public long getSecondTenMinuteSummaryEndTime()
	{
		return tenMinuteSummaryEndTime2;
	}
	
	/**
	 * Uses the same end rule as the ten-minute setters: 3600000 becomes 3599000, and an end of
	 * zero or less becomes 0.
	 */
	public void setHourlySummaryTimeRange(long[] timeRange)
	{
		this.hourlySummaryStartTime = timeRange[0];
		
		if (timeRange[1] > 0)
		{
			this.hourlySummaryEndTime = timeRange[1] - 1000;
		}
		else
		{
			this.hourlySummaryEndTime = 0;
		}
	}

	public long getHourlySummaryStartTime()
	{
		return hourlySummaryStartTime;
	}

	public long getHourlySummaryEndTime()
	{
		return hourlySummaryEndTime;
	}
}
