/*
 * Carries one statistic's total and per-execution value and formats both for display, with the
 * executions statistic getting special blank or N/A output.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.utils.NumberUtils;

public class SQLStatisticValue implements Comparable<SQLStatisticValue>
{
	private SQLStatisticType statisticType;
	private double value;
	private double valuePerExecution;


	public SQLStatisticValue(SQLStatisticType statisticType, double value, double valuePerExecution)
	{
		this.statisticType = statisticType;
		this.value  = value;
		this.valuePerExecution  = valuePerExecution;
	}


	public SQLStatisticType getStatisticType()
	{
		return statisticType;
	}


	public double getValue()
	{
		return value;
	}


	public String getFormattedValue()
	{
		// A zero executions count shows as N/A rather than 0; any other statistic shows its value
		// even when it is zero.
		if (getStatisticType() == SQLStatisticType.EXECUTIONS && getValue() == 0)
			return "N/A";
		else
			return NumberUtils.formatNumber(getValue());
	}


	public double getValuePerExecution()
	{
		return valuePerExecution;
	}


	public String getFormattedValuePerExecution()
	{
		// Executions never shows a per-execution figure, and a negative per-execution value on any
		// type also yields an empty string.
		if (getStatisticType() == SQLStatisticType.EXECUTIONS)
			return "";
		else if (valuePerExecution >= 0)
			return NumberUtils.formatNumber(getValuePerExecution());
		else
			return "";
	}


	public int compareTo(SQLStatisticValue comparable)
	{
		// Executions sorts ahead of every other type; the remaining types order alphabetically by
		// their toString text.
		if (statisticType == SQLStatisticType.EXECUTIONS)
			return -1;
		else if  (comparable.statisticType == SQLStatisticType.EXECUTIONS)
			return 1;
		else
			return statisticType.toString().compareTo(comparable.statisticType.toString());
	}
}
