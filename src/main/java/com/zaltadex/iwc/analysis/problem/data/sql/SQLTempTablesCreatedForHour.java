/*
 * Holds the number of temp tables created in one hour, formats it for display, and orders hours so
 * the highest count comes first.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.utils.NumberUtils;

public class SQLTempTablesCreatedForHour implements Comparable<SQLTempTablesCreatedForHour>
{
	private int hourNumber;
	private double tempTablesCreated;


	public SQLTempTablesCreatedForHour(int hourNumber, double tempTablesCreated)
	{
		this.hourNumber  = hourNumber;
		this.tempTablesCreated = tempTablesCreated;
	}


	public int getHourNumber()
	{
		return hourNumber;
	}


	public String getFormattedTimePeriod()
	{
		return AnalysisUtils.getFormattedHourRange(hourNumber);
	}


	public double getTempTablesCreated()
	{
		return tempTablesCreated;
	}

	public String getFormattedTempTablesCreated()
	{
		// Rounds to the nearest whole number before formatting, so 2.5 shows as 3 and 2.4 as 2.
		return NumberUtils.formatNumber(Math.round(getTempTablesCreated())) + " temp tables per exec";
	}

	public String toString()
	{
		return AnalysisUtils.getFormattedHourRange(hourNumber) + " had internal temp tables created [" + tempTablesCreated + "]";
	}


	@Override
	public int compareTo(SQLTempTablesCreatedForHour o)
	{
		// Descending by count: 5 against 3 gives a diff of 2 and returns -1, so 5 sorts earlier.
		double diff = this.tempTablesCreated - o.tempTablesCreated;
		return diff > 0 ? -1 : diff < 0 ? 1 : 0;
	}
}
