/*
 * Stores one hour's execution count for a SQL statement, plus a percent-of-total value that can be
 * set after construction. Its natural order puts the highest count first, which SQLExecutionData
 * relies on when it sorts its list to find the busiest hour.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.utils.NumberUtils;

public class SQLExecutionsForHour implements Comparable<SQLExecutionsForHour>
{
	private int hourNumber;
	private long executionCount;
	/**
	 * Stays 0.0 until setPercentOfTotalExecutions is called, since the constructor does not set
	 * it.
	 */
	private double percentOfTotal;
	
	public SQLExecutionsForHour(int hourNumber, long execCount)
	{
		this.hourNumber = hourNumber;
		this.executionCount = execCount;
	}
	
	public void setPercentOfTotalExecutions(double percentOfTotal)
	{
		this.percentOfTotal = percentOfTotal;
	}
	
	public double getPercentOfTotalExecutions()
	{
		return this.percentOfTotal;
	}
	
	public String getFormattedPercentOfTotalExecutions()
	{
		return NumberUtils.formatNumber(getPercentOfTotalExecutions());
	}
	
	public int getHourNumber()
	{
		return this.hourNumber;
	}
	
	public long getExecutionCount()
	{
		return this.executionCount;
	}
	
	public String getFormattedExecutionCount()
	{
		// Counts below 1000 print as plain digits. Larger counts go through NumberUtils with the
		// boolean flag set to true.
		return this.executionCount < 1000L
				? String.valueOf(this.executionCount)
				: NumberUtils.formatNumber(this.executionCount, true);
	}
	
	public String getFormattedTimePeriod()
	{
		return AnalysisUtils.getFormattedHourRange(this.hourNumber);
	}
	
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(AnalysisUtils.getFormattedHourRange(this.hourNumber)).append(" had high number of execution [")
				.append(this.executionCount).append("]");
		return b.toString();
	}
	
	@Override
	public int compareTo(SQLExecutionsForHour other)
	{
		// The comparison is reversed so that a larger count sorts first. Example: 900 against 400
		// gives a difference of 500, which returns -1.
		long result = this.executionCount - other.executionCount;
		return result > 0d ? -1 : result < 0d ? 1 : 0;
	}
	
}
