/*
 * Holds one overview query's parameters: database id, time window and slice unit. Each setter
 * stores its value only while the field is still null and returns whether it did, so the first
 * accepted condition wins; given DatabaseId = 3 and then DatabaseId = 5, the id stays 3 and the
 * second call returns false.
 */
package com.telletix.dpa.swis.dataprovider.blockingoverview;

import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.time.ZonedDateTime;

public class BlockingOverviewQueryParams
{
	private Integer databaseId;
	private ZonedDateTime startTime;
	private ZonedDateTime endTime;
	private TimeUnit timesliceUnit;

	public Integer getDatabaseId()
	{
		return databaseId;
	}

	/**
	 * Passing null leaves the id unset, so a later call can still set it.
	 */
	public boolean setDatabaseId(Integer databaseId)
	{
		if (!hasDatabaseId())
		{
			this.databaseId = databaseId;
			return true;
		}
		return false;
	}

	public boolean hasDatabaseId()
	{
		return databaseId != null;
	}

	public ZonedDateTime getStartTime()
	{
		return startTime;
	}

	public boolean setStartTime(ZonedDateTime startTime)
	{
		if (!hasStartTime())
		{
			this.startTime = startTime;
			return true;
		}
		return false;
	}

	public boolean hasStartTime()
	{
		return startTime != null;
	}

	public ZonedDateTime getEndTime()
	{
		return endTime;
	}

	public boolean setEndTime(ZonedDateTime endTime)
	{
		if (!hasEndTime())
		{
			this.endTime = endTime;
			return true;
		}
		return false;
	}

	public boolean hasEndTime()
	{
		return endTime != null;
	}

	public TimeUnit getTimesliceUnit()
	{
		return timesliceUnit;
	}

	/**
	 * A null unit leaves the field unset, and the provider then falls back to MINUTE.
	 */
	public boolean setTimesliceUnit(TimeUnit timesliceUnit)
	{
		if (!hasTimesliceUnit())
		{
			this.timesliceUnit = timesliceUnit;
			return true;
		}
		return false;
	}

	public boolean hasTimesliceUnit()
	{
		return timesliceUnit != null;
	}
}
