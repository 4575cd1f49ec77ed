/*
 * Holds one hour's full joins per execution and rows examined per execution for a SQL statement,
 * with no setters after construction. Its natural order puts the highest full joins per execution
 * first. Rows examined plays no part in that comparison.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.utils.NumberUtils;

public class SQLFullJoinsForHour implements Comparable<SQLFullJoinsForHour>
{
	private int hourNumber;
	private double fullJoinPerExec;
	private double rowsExaminedPerExec;
	
	public SQLFullJoinsForHour(int hourNumber, double fullJoinPerExec, double rowsExaminedPerExec)
	{
		this.hourNumber = hourNumber;
		this.fullJoinPerExec = fullJoinPerExec;
		this.rowsExaminedPerExec = rowsExaminedPerExec;
	}
	
	public int getHourNumber()
	{
		return this.hourNumber;
	}
	
	public String getFormattedTimePeriod()
	{
		return AnalysisUtils.getFormattedHourRange(this.hourNumber);
	}
	
	public double getSQLFullJoinsPerExecution()
	{
		return fullJoinPerExec;
	}
	
	public String getFormattedSQLFullJoinsPerExecution()
	{
		// Formats the value with one decimal place and appends ":1", so the per-execution value
		// reads as a ratio string.
		return NumberUtils.formatNumber(getSQLFullJoinsPerExecution(), 1) + ":1";
	}
	
	public double getRowsExaminedPerExecution()
	{
		return rowsExaminedPerExec;
	}
	
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(AnalysisUtils.getFormattedHourRange(this.hourNumber)).append(" had select full joins per execution [")
				.append(this.fullJoinPerExec).append("]").append(" with rows examined per execution [")
				.append(this.rowsExaminedPerExec).append("]");
		return b.toString();
	}
	
	@Override
	public int compareTo(SQLFullJoinsForHour other)
	{
		// A larger value sorts first. Example: 3.0 against 1.5 gives 1.5, which is greater than 0
		// and returns -1. Only an exact difference of 0 counts as equal.
		double result = this.fullJoinPerExec - other.fullJoinPerExec;
		return result > 0d ? -1 : result < 0d ? 1 : 0;
	}
	
}
