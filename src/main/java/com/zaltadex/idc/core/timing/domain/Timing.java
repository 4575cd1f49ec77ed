package com.zaltadex.idc.core.timing.domain;

import com.zaltadex.idc.core.timing.service.TimingService;

import java.util.concurrent.TimeUnit;

/**
 * One measured execution of an activity. Start and end times are in the units of the timing
 * service's timer (nanoseconds or milliseconds); the duration is always in milliseconds.
 */
public class Timing
{
private final TimingEvent timingEvent;
private final Integer databaseId;

private long startTime;
private long endTime;
private long rowCount;

public Timing(TimingEvent timingEvent, Integer databaseId)
{
	this.timingEvent = timingEvent;
	this.databaseId = databaseId;
}

public Integer getDatabaseId()
{
	return databaseId;
}

public void setStartTime(long startTime)
{
	this.startTime = startTime;
}

public void setEndTime(long endTime)
{
	this.endTime = endTime;
}

public long getRowCount()
{
	return rowCount;
}

public void setRowCount(long rowCount)
{
	this.rowCount = rowCount;
}

/**
 * Elapsed milliseconds between start and end, e.g. 1500000000 nanoseconds give 1500.
 */
public long getDuration()
{
	// Both times start at 0, so a timing without an end gives a negative duration.
	long elapsed = endTime - startTime;
	// USE_NANO_TIMER must match the timer that produced start and end; otherwise the result is off
	// by a factor of a million.
	return TimingService.USE_NANO_TIMER ? TimeUnit.NANOSECONDS.toMillis(elapsed) : elapsed;
}

@Override
public String toString()
{
	return "Timing [activity=" + (timingEvent != null ? timingEvent.getActivity() : null) + ", databaseId=" + databaseId
	       + ", duration=" + getDuration() + ", rowCount=" + rowCount + "]";
}
}
