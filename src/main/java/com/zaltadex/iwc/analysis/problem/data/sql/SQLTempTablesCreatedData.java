/*
 * Records, for one SQL problem, the hours in which internal temp tables were created, how many
 * hours crossed the threshold and the threshold itself. It turns them into summary text, XML, a
 * details map and an hourly trend chart. Hours are appended unsorted, and
 * getTopHoursByTempTablesCreated sorts the shared list in place by count, highest first.
 * getInnerXML and getAnalysisDetails read that same list, so their output is in descending order
 * only after the getter has run. The hour count and the threshold are plain setter values, not
 * derived from the hour list.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class SQLTempTablesCreatedData extends AbstractProblemAnalysisData
{
	/**
	 * Owned and mutated by this object; the getter returns this list itself rather than a copy, so
	 * callers see later sorting and can change its contents.
	 */
	private List<SQLTempTablesCreatedForHour>	topHoursByTempTablesCreated = new ArrayList<SQLTempTablesCreatedForHour>();
	private int numberOfHoursExceedingThreshold;
	private double createdTempTablesThreshold;

	/**
	 * @param problem					The Problem this object is calculating data for.
	 * @param dbId						The Id of this database in the IWC repository
	 * @param thresholdValue	The configured threshold for this analysis type
	 */
	public SQLTempTablesCreatedData(Problem problem, int dbId, double thresholdValue)
	{
		super(problem, dbId, thresholdValue);
	}


	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_TEMP_TABLES_CREATED;
	}


	public String getAnalysisSummary()
	{
		// Uses the count set by setNumberOfHoursExceedingThreshold, which stays 0 if never set and
		// then gives "0 hours had temp tables created".
		return getNumberOfHoursExceedingThreshold() + " hours had temp tables created";
	}


	@Override
	public Optional<String> getTuningSummary()
	{
		return Optional.of("Caused internal temp tables to be created in some hours.");
	}


	public String getXMLNodeName()
	{
		return "tempTablesCreatedAnalysis";
	}


	public void addTempTablesCreatedForHour(SQLTempTablesCreatedForHour tempTablesCreated)
	{
		this.topHoursByTempTablesCreated.add(tempTablesCreated);
	}


	public List<SQLTempTablesCreatedForHour> getTopHoursByTempTablesCreated()
	{
		// Sorting in place also reorders what getInnerXML and getAnalysisDetails emit afterwards.
		Collections.sort(topHoursByTempTablesCreated);
		return topHoursByTempTablesCreated;
	}


	public int getNumberOfHoursExceedingThreshold()
	{
		return numberOfHoursExceedingThreshold;
	}


	public void setNumberOfHoursExceedingThreshold(int numberOfHoursExceedingThreshold)
	{
		this.numberOfHoursExceedingThreshold = numberOfHoursExceedingThreshold;
	}


	public double getCreatedTempTablesThresholdThreshold()
	{
		return createdTempTablesThreshold;
	}


	public void setCreatedTempTablesThreshold(double createdTempTablesThreshold)
	{
		this.createdTempTablesThreshold = createdTempTablesThreshold;
	}


	public String getInnerXML()
	{
		StringBuilder xmlBuffer = new StringBuilder("<createdTempTablesData numHoursExceed=\"");

		xmlBuffer.append(numberOfHoursExceedingThreshold);
		xmlBuffer.append("\" threshold=\"");
		xmlBuffer.append(createdTempTablesThreshold);
		xmlBuffer.append("\">\n");

		// Emits hours in the list's current order: insertion order unless the getter has already
		// sorted the list.
		for (SQLTempTablesCreatedForHour tmpTablesCreated : topHoursByTempTablesCreated)
		{
			xmlBuffer.append("<hour number=\"");
			xmlBuffer.append(tmpTablesCreated.getHourNumber());
			xmlBuffer.append("\" createdTempTables=\"");
			xmlBuffer.append(tmpTablesCreated.getTempTablesCreated());
			xmlBuffer.append("\"/>\n");
		}

		xmlBuffer.append("</createdTempTablesData>\n");

		return xmlBuffer.toString();
	}


	public boolean hasSupportingChart()
	{
		return true;
	}


	public List<ChartProperties> getChartProperties()
	{
		// The cast throws ClassCastException if this data was built for a problem that is not a
		// ProblemSQLStatement.
		ProblemSQLStatement problem = (ProblemSQLStatement)getProblem();
		TrendChartProperties trendChartProperties = new TrendChartProperties(problem.getDatabase(), TrendChart.ONE_SQL_PER_EXEC_STATISTIC);

		trendChartProperties.setFixedParameter(problem.getHash(), problem.getName());
		trendChartProperties.setSQLStatisticType(SQLStatisticType.CREATED_TMP_TABLES);
		trendChartProperties.setShowAllHours(true);
		trendChartProperties.setGranularity(TrendDataGranularity.HOUR);
		trendChartProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
		trendChartProperties.getTemporalProperties().setCustomDateRange(problem.getAnalysisStartTime(),
																																		problem.getAnalysisStartTime());

		int [] hours = AnalysisUtils.getTrendDataHourRange(problem.getAnalysisEndTime());

		// When AnalysisUtils gives no hour range, the chart keeps its default hours instead of
		// failing.
		if (hours != null)
			trendChartProperties.getTemporalProperties().setHourRange(hours[0], hours[1]);

		ChartTitleBuilder.addTitle(trendChartProperties, false, true, true);

		return chartPropertiesAsList(trendChartProperties);
	}


	public Map<String, Object> getAnalysisDetails()
	{
		// Keyed by formatted hour range in list order. If two entries format to the same period,
		// the merge function keeps the first one's value, so entries with 5 and then 2 tables for
		// one hour keep 5.
		return topHoursByTempTablesCreated.stream().collect(Collectors.toMap(SQLTempTablesCreatedForHour::getFormattedTimePeriod,
																																				 SQLTempTablesCreatedForHour::getFormattedTempTablesCreated,
																																				 (o, o1) -> o,
																																				 LinkedHashMap::new));
	}


	@Override
	public String getChartName()
	{
		return "Temp Tables Created";
	}
}
