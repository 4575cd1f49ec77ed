/*
 * Carries the results of a select-full-join analysis for one SQL statement: full joins and rows
 * examined per execution, their thresholds, how many hours exceeded, and one SQLFullJoinsForHour
 * per reported hour. An analyser fills it through the setters and addSQLFullJoinsForHour. The
 * class renders a summary line, an ordered detail map, an XML fragment and a per-execution trend
 * chart. getTopHoursBySQLFullJoins sorts the shared list in place, highest full joins per
 * execution first, and returns that same list. The chart definition casts the problem to
 * ProblemSQLStatement.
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
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SQLFullJoinsData extends AbstractProblemAnalysisData
{
	
	private int numberOfHoursExceedingThreshold;
	private double fullJoinsPerExec;
	private double rowsExaminedPerExec;
	private double sqlFullJoinsThreshold;
	private double rowsExaminedPerExecThreshold;
	
	/**
	 * Entries are in insertion order until getTopHoursBySQLFullJoins sorts them. The XML and the
	 * detail map use whatever order the list has when they are called.
	 */
	private List<SQLFullJoinsForHour> topHoursByFullJoin = new ArrayList<SQLFullJoinsForHour>();
	
	public SQLFullJoinsData(Problem problem, int id, double score)
	{
		super(problem, id, score);
	}
	
	@Override
	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_FULL_JOIN;
	}
	
	@Override
	public String getAnalysisSummary()
	{
		// Built from the stored hour count alone; the per-hour entries are not consulted.
		return getNumberOfHoursExceedingThreshold() + " hours had high full joins per execution";
	}
	
	@Override
	public String getXMLNodeName()
	{
		return "sqlFullJoinAnalysis";
	}
	
	public double getFullJoinsPerExec()
	{
		return this.fullJoinsPerExec;
	}
	
	public double getSqlFullJoinsThreshold()
	{
		return this.sqlFullJoinsThreshold;
	}
	
	public void setSqlFullJoinsThreshold(double sqlFullJoinsThreshold)
	{
		this.sqlFullJoinsThreshold = sqlFullJoinsThreshold;
	}
	
	public double getRowsExaminedPerExecThreshold()
	{
		return this.rowsExaminedPerExecThreshold;
	}
	
	public void setRowsExaminedPerExecThreshold(double rowsExaminedPerExecThreshold)
	{
		this.rowsExaminedPerExecThreshold = rowsExaminedPerExecThreshold;
	}
	
	public double getRowsExaminedPerExec()
	{
		return this.rowsExaminedPerExec;
	}
	
	public void setRowsExaminedPerExec(double rowsExaminedPerExec)
	{
		this.rowsExaminedPerExec = rowsExaminedPerExec;
	}
	
	public String getFormattedFullJoinsPerExec()
	{
		return NumberUtils.formatNumber(this.fullJoinsPerExec);
	}
	
	public void setFullJoinsPerExec(double fullJoinsPerExec)
	{
		this.fullJoinsPerExec = fullJoinsPerExec;
	}
	
	public int getNumberOfHoursExceedingThreshold()
	{
		return numberOfHoursExceedingThreshold;
	}
	
	public void setNumberOfHoursExceedingThreshold(int numberOfHoursExceedingThreshold)
	{
		this.numberOfHoursExceedingThreshold = numberOfHoursExceedingThreshold;
	}
	
	public void addSQLFullJoinsForHour(SQLFullJoinsForHour forHour)
	{
		this.topHoursByFullJoin.add(forHour);
	}
	
	/**
	 * Sorts the backing list by full joins per execution, highest first, and returns that same
	 * list rather than a copy. Changes a caller makes to it show up in this object's XML and
	 * details.
	 */
	public List<SQLFullJoinsForHour> getTopHoursBySQLFullJoins()
	{
		Collections.sort(topHoursByFullJoin);
		return this.topHoursByFullJoin;
	}
	
	@Override
	public String getInnerXML()
	{
		// Root attributes hold the exceed count and both thresholds, written as raw doubles.
		StringBuilder buff = new StringBuilder("<sqlFullJoinsData").append(" numHoursExceed=\"")
				.append(this.numberOfHoursExceedingThreshold).append("\" fullJoinsThreshold=\"")
				.append(this.sqlFullJoinsThreshold).append("\" rowsExaminedThreshold=\"")
				.append(this.rowsExaminedPerExecThreshold).append("\">\n");

		for(SQLFullJoinsForHour sqlFullJoinsForHour : this.topHoursByFullJoin)
		{
			// Each hour element carries the raw per-execution doubles, not the ":1" ratio strings.
			String hourNode = new StringBuilder("<hour number=\"").append(sqlFullJoinsForHour.getHourNumber())
					.append("\" fullJoinsPerExe=\"").append(sqlFullJoinsForHour.getSQLFullJoinsPerExecution())
					.append("\" rowsExaminedPerExec=\"").append(sqlFullJoinsForHour.getRowsExaminedPerExecution())
					.append("\"/>\n").toString();
			buff.append(hourNode);
		}

		buff.append("</sqlFullJoinsData>\n");
		return buff.toString();
	}
	
	@Override
	public boolean hasSupportingChart()
	{
		return true;
	}
	
	@Override
	public List<ChartProperties> getChartProperties()
	{
		
		ProblemSQLStatement problem = (ProblemSQLStatement)getProblem();
		// Uses the per-execution chart type with the SELECT_FULL_JOIN statistic. The rest of the
		// setup matches the execution chart in SQLExecutionData.
		TrendChartProperties props = new TrendChartProperties(problem.getDatabase(),
				TrendChart.ONE_SQL_PER_EXEC_STATISTIC);
		props.setFixedParameter(problem.getHash(), problem.getName());
		props.setSQLStatisticType(SQLStatisticType.SELECT_FULL_JOIN);
		props.setShowAllHours(true);
		props.setGranularity(TrendDataGranularity.HOUR);
		props.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
		props.getTemporalProperties().setCustomDateRange(problem.getAnalysisStartTime(), problem.getAnalysisStartTime());

		// When no hour range comes back, the temporal properties keep the hour range they already
		// had.
		int[] individualHourRange = AnalysisUtils.getTrendDataHourRange(problem.getAnalysisEndTime());
		if(individualHourRange != null)
		{
			props.getTemporalProperties().setHourRange(individualHourRange[0], individualHourRange[1]);
		}

		ChartTitleBuilder.addTitle(props, false, true, true);
		return chartPropertiesAsList(props);
	}
	
	@Override
	public Map<String, Object> getAnalysisDetails()
	{
		// Keys are formatted hour ranges and values are the ":1" ratio strings. On a duplicate key
		// the first entry is kept, and LinkedHashMap preserves the list's current order.
		return topHoursByFullJoin.stream().collect(Collectors.toMap(SQLFullJoinsForHour::getFormattedTimePeriod,
				SQLFullJoinsForHour::getFormattedSQLFullJoinsPerExecution, (o1,o2) -> o1, LinkedHashMap::new));
	}
	
	@Override
	public String getChartName()
	{
		return "Select Full Joins";
	}
}
