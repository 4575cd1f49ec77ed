/*
 * Holds one hour's wait time alongside the statement's total wait time, and derives that hour's
 * share as a percentage for display.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.utils.NumberUtils;

public class SQLTimePeriod
{
	private int hourNumber;
	private double sqlWaitTime;
	private double timePeriodWaitTime;


	/**
	 * The argument order differs from the field order: the period's wait comes before the total
	 * SQL wait.
	 */
	public SQLTimePeriod(int hourNumber, double timePeriodWaitTime, double sqlWaitTime)
	{
		this.hourNumber  = hourNumber;
		this.timePeriodWaitTime = timePeriodWaitTime;
		this.sqlWaitTime = sqlWaitTime;
	}


	/**
	 * Widens the stored int to a long.
	 */
	public long getHourNumber()
	{
		return hourNumber;
	}


	public double getTimePeriodWaitTime()
	{
		return timePeriodWaitTime;
	}


	public String getFormattedTimePeriodWaitTime()
	{
		return AnalysisUtils.getFormattedWaitTime(getTimePeriodWaitTime());
	}


	public double getSQLWaitTime()
	{
		return sqlWaitTime;
	}


	public String getFormattedSQLWaitTime()
	{
		return AnalysisUtils.getFormattedWaitTime(getSQLWaitTime());
	}


	public double getPercentOfTotalSQLWaitTime()
	{
		// Example: 30 out of 120 gives 25.0. A zero total yields Infinity, or NaN when both are
		// zero, under double division.
		return ((timePeriodWaitTime / sqlWaitTime) * 100);
	}


	public String getFormattedPercentOfTotalSQLWaitTime()
	{
		return NumberUtils.formatNumber(getPercentOfTotalSQLWaitTime());
	}


	public String getFormattedTimePeriod()
	{
		return AnalysisUtils.getFormattedHourRange(hourNumber);
	}


	public String toString()
	{
		return getFormattedTimePeriod() + " showed high wait time [waitTime=" + NumberUtils.formatNumber(timePeriodWaitTime) + ", %=" + NumberUtils.formatNumber(getPercentOfTotalSQLWaitTime()) + "]";
	}
}
