/*
 * Collects at most one statistic value per statistic type for a problem and writes them, ordered,
 * as a stats XML block. addStatistic keys the map by type. toXML reads through getStatistics,
 * which copies the values into a fresh array and sorts it with SQLStatisticValue's ordering.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAdditionalData;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SQLStatisticsData extends AbstractProblemAdditionalData
{
	private Map<SQLStatisticType,SQLStatisticValue> statistics = new HashMap<SQLStatisticType,SQLStatisticValue>();


	public SQLStatisticsData(Problem problem)
	{
		super(problem);
	}


	public void addStatistic(SQLStatisticValue statistic)
	{
		// A second value of the same type replaces the first, so the map never holds two entries
		// for one type.
		statistics.put(statistic.getStatisticType(),statistic);
	}


	public int getNumberOfStatisticValues()
	{
		return statistics.size();
	}


	public SQLStatisticValue getStatisticValue(SQLStatisticType statisticType)
	{
		// Returns null when no value of that type has been added.
		return statistics.get(statisticType);
	}


	public SQLStatisticValue[] getStatistics()
	{
		Collection<SQLStatisticValue> values = statistics.values();

		SQLStatisticValue[] statArray = values.toArray(new SQLStatisticValue[values.size()]);

		// Sorts only the new array and leaves the unordered map alone; this puts executions first
		// and the rest alphabetically.
		Arrays.sort(statArray);

		return statArray;
	}


	/**
	 * Returns the XML used in the Analysis report to describe this object.
	 *
	 * @return	A String containing the XML describing this object
	 */
	public String toXML()
	{
		StringBuilder xmlBuilder = new StringBuilder("<stats>\n");

		for(SQLStatisticValue statistic : getStatistics())
		{
			xmlBuilder.append("<stat typeId=\"");
			xmlBuilder.append(statistic.getStatisticType().getId());
			xmlBuilder.append("\" value=\"");
			xmlBuilder.append(statistic.getValue());
			xmlBuilder.append("\"/>\n");
		}

		xmlBuilder.append("</stats>\n");

		return xmlBuilder.toString();
	}
}
