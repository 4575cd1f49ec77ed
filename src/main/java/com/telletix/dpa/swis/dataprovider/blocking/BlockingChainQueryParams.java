/*
 * Adds a query time window to the database ids held by the base class; each bound can be set once,
 * and the first value wins.
 */
package com.telletix.dpa.swis.dataprovider.blocking;

import com.telletix.dpa.swis.dataprovider.BaseQueryParamsWithDatabaseIds;

import java.time.ZonedDateTime;

public class BlockingChainQueryParams extends BaseQueryParamsWithDatabaseIds
{
	private ZonedDateTime startTime;
	private ZonedDateTime endTime;

	public ZonedDateTime getStartTime()
	{
		return startTime;
	}

	/**
	 * A later call returns false and leaves the stored start unchanged; passing null leaves it
	 * unset, so another call can still set it.
	 */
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
}
