/*
 * Accumulates the execution count, the total, minimum and maximum duration, and the row total for
 * one activity and database id. Each Timing is fed in through add. Raw durations are kept as longs
 * and converted on read: the time getters divide by 1000 to three decimals with half-even
 * rounding, and the averages divide those results by the execution count. Equality, ordering and
 * hashing use only activity and databaseId, so the accumulated figures never change how an
 * instance behaves in maps or sorts.
 */
package com.zaltadex.idc.core.timing.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

public class TimingStats implements Serializable, Comparable<TimingStats>
{
private static final long serialVersionUID = -392131720898541536L;

private static final int SCALE = 3;
private static final BigDecimal BIG_DECIMAL_1000 = new BigDecimal(1000);
private static final int ROUNDING_MODE = BigDecimal.ROUND_HALF_EVEN;

private String activity;
private Integer databaseId;

private long executions;
private long totalTime;
private long minimumTimeMillis;
private long maximumTimeMillis;
private long totalRows;

public TimingStats(String activity, Integer databaseId)
{
	// Starts at Long.MAX_VALUE so the first added duration always becomes the minimum; before any
	// add, getMinimumTime reports that value divided by 1000.
	minimumTimeMillis = Long.MAX_VALUE;

	this.activity = activity;
	this.databaseId = databaseId;
}

public String getActivity()
{
	return activity;
}

public void setActivity(String activity)
{
	this.activity = activity;
}

public Integer getDatabaseId()
{
	return databaseId;
}

public void setDatabaseId(Integer databaseId)
{
	this.databaseId = databaseId;
}

public long getExecutions()
{
	return executions;
}

public void setExecutions(long executions)
{
	this.executions = executions;
}

public long getTotalRows()
{
	return totalRows;
}

public void setTotalRows(long rows)
{
	totalRows = rows;
}

public BigDecimal getTotalTime()
{
	return divideBy1000(totalTime);
}

public BigDecimal getMinimumTime()
{
	return divideBy1000(minimumTimeMillis);
}

public BigDecimal getMaximumTime()
{
	return divideBy1000(maximumTimeMillis);
}

/**
 * Divides the already scaled total, so a raw total of 1000 over 3 executions gives 1.000 / 3 =
 * 0.333; with zero executions the BigDecimal division throws ArithmeticException.
 */
public BigDecimal getAverageTime()
{
	return divide(getTotalTime(), executions);
}

public BigDecimal getAverageRows()
{
	return divide(new BigDecimal(totalRows), executions);
}

/**
 * Synchronized because one instance from the service's shared map can receive timings from several
 * threads at once.
 */
public synchronized void add(Timing timing)
{
	executions++;

	long duration = timing.getDuration();
	totalTime += duration;

	if (duration < minimumTimeMillis)
		minimumTimeMillis = duration;

	if (duration > maximumTimeMillis)
		maximumTimeMillis = duration;

	long rowCount = timing.getRowCount();

	totalRows += rowCount;
}

private BigDecimal divide(BigDecimal dividend, long divisor)
{
	return dividend.divide(new BigDecimal(divisor), SCALE, ROUNDING_MODE);
}

/**
 * A value of 1234 becomes 1.234, and 2 becomes 0.002 at scale three.
 */
private BigDecimal divideBy1000(long dividend)
{
	return new BigDecimal(dividend).divide(BIG_DECIMAL_1000, SCALE, ROUNDING_MODE);
}

@Override
public String toString()
{
	return activity;
}

@Override
public int compareTo(TimingStats stats)
{
	int compareTo = activity.compareTo(stats.activity);

	if (compareTo == 0)
	{
		compareTo = databaseId.compareTo(stats.databaseId);
	}

	return compareTo;
}

@Override
public boolean equals(Object object)
{
	if (this == object)
	{
		return true;
	}

	if (object == null || getClass() != object.getClass())
		return false;

	TimingStats stats = (TimingStats) object;

	return Objects.equals(activity, stats.activity) &&
	       Objects.equals(databaseId, stats.databaseId);
}

@Override
public int hashCode()
{
	return Objects.hash(activity, databaseId);
}
}
