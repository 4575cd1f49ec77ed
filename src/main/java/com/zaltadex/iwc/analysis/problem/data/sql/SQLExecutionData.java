/*
 * Holds the results of an hourly SQL execution-count analysis for one problem and renders them as
 * a summary line, an ordered detail map, an XML fragment and a trend chart definition. An analyser
 * fills it through the setters and by adding one SQLExecutionsForHour per reported hour; nothing
 * here computes the totals or counts itself. Hour entries stay in insertion order until
 * getTopHoursByExecutions sorts the shared list in place, busiest hour first. Both summary methods
 * call that getter, so they read the busiest hour. The chart path casts the problem to
 * ProblemSQLStatement, so it requires that subtype.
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
import java.util.Optional;
import java.util.stream.Collectors;

public class SQLExecutionData extends AbstractProblemAnalysisData
{
	/**
	 * Hourly execution threshold; it defaults to 5000 unless the analyser sets another. Here it is
	 * only stored and written to XML, never compared against a count.
	 */
	private long executionPerHourThreshold = 5000L;
	private double averageExecutionsPerHour;
	
	private long totalExecutions;
	private int numberOfHoursWithExecs;
	private int numberOfHoursExceedingThreshold;
	
	/**
	 * Entries are in the order they were added until getTopHoursByExecutions sorts this list in
	 * place. Anything else that reads the list sees whatever order it has at that moment.
	 */
	private List<SQLExecutionsForHour> topHoursByExecutions = new ArrayList<SQLExecutionsForHour>();
	
	public SQLExecutionData(Problem problem, int id, double score)
	{
		super(problem, id, score);
	}
	
	@Override
	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_EXECUTIONS;
	}
	
	@Override
	public boolean hasSupportingChart()
	{
		return true;
	}
	
	@Override
	public String getChartName()
	{
		return "SQL Executions";
	}
	
	@Override
	public List<ChartProperties> getChartProperties()
	{
		// The cast throws ClassCastException if the problem is not a SQL statement problem.
		ProblemSQLStatement problem = (ProblemSQLStatement)getProblem();
		TrendChartProperties props = new TrendChartProperties(problem.getDatabase(), TrendChart.ONE_SQL_STATISTIC);
		props.setFixedParameter(problem.getHash(), problem.getName());
		props.setSQLStatisticType(SQLStatisticType.EXECUTIONS);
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
		// Keys are formatted hour ranges, taken in the list's current order, which LinkedHashMap
		// preserves. If two entries format to the same period, the merge function keeps the first
		// one.
		return topHoursByExecutions.stream()
				.collect(Collectors.toMap(SQLExecutionsForHour::getFormattedTimePeriod, SQLExecutionsForHour::getFormattedExecutionCount,
						(o, o2) -> o, LinkedHashMap::new));
	}
	
	public void setExecutionPerHourThreshold(long threshold)
	{
		this.executionPerHourThreshold = threshold;
	}
	
	public long getExecutionPerHourThreshold()
	{
		return executionPerHourThreshold;
	}
	
	public void setTotalExecutions(long execs)
	{
		this.totalExecutions = execs;
	}
	
	public long getTotalExecutions()
	{
		return this.totalExecutions;
	}
	
	public int getNumberOfHoursWithExecutions()
	{
		return this.numberOfHoursWithExecs;
	}
	
	public void setNumberOfHoursWithExecutions(int numberOfHoursWithExecs)
	{
		this.numberOfHoursWithExecs = numberOfHoursWithExecs;
	}
	
	public int getNumberOfHoursExceedingThreshold()
	{
		return this.numberOfHoursExceedingThreshold;
	}
	
	public void setNumberOfHoursExceedingThreshold(int numberOfHoursExceedingThreshold)
	{
		this.numberOfHoursExceedingThreshold = numberOfHoursExceedingThreshold;
	}
	
	public void setAverageExecutionsPerHour(double avg)
	{
		this.averageExecutionsPerHour = avg;
	}
	
	public double getAverageExecutionsPerHour()
	{
		return this.averageExecutionsPerHour;
	}
	
	public String getFormattedAverageExecutionsPerHour()
	{
		return NumberUtils.formatNumber(getAverageExecutionsPerHour());
	}
	
	public void addExecutionCountForHour(SQLExecutionsForHour forHour)
	{
		this.topHoursByExecutions.add(forHour);
	}
	
	/**
	 * Sorts the backing list itself, highest execution count first, then copies it into a new
	 * array. Collections.sort is stable, so tied counts keep their relative order. Later XML
	 * output and the detail map follow this sorted order.
	 */
	public SQLExecutionsForHour[] getTopHoursByExecutions()
	{
		Collections.sort(this.topHoursByExecutions);
		return this.topHoursByExecutions.toArray(new SQLExecutionsForHour[this.topHoursByExecutions.size()]);
	}
	
	/**
	 * Example: 3 hours over the threshold out of 12 hours with executions gives 100*3/12 = 25.0.
	 * With no hours that had executions it returns 0 instead of dividing by zero.
	 */
	public double getPercentOfHoursExceedingThreshold()
	{
		return this.numberOfHoursWithExecs > 0
				? ((100d * this.numberOfHoursExceedingThreshold) / (double)this.numberOfHoursWithExecs)
				: 0d;
	}
	
	@Override
	public String getAnalysisSummary()
	{
		// After sorting, index 0 is the hour with the most executions. Null is returned when no
		// hours were added.
		if(!this.topHoursByExecutions.isEmpty())
		{
			SQLExecutionsForHour topHour = this.getTopHoursByExecutions()[0];
			return "high executions (" + topHour.getFormattedExecutionCount() + ") during "
					+ AnalysisUtils.getHourNumberAsTime(topHour.getHourNumber()) + " hour";
		}
		return null;
	}
	
	@Override
	public Optional<String> getTuningSummary()
	{
		// Same selection as getAnalysisSummary, but an empty list yields Optional.empty rather
		// than null.
		if(!this.topHoursByExecutions.isEmpty())
		{
			SQLExecutionsForHour topHour = this.getTopHoursByExecutions()[0];
			return Optional.of("Had high executions (" + topHour.getFormattedExecutionCount() + ") during "
					+ AnalysisUtils.getHourNumberAsTime(topHour.getHourNumber()) + " hour.");
		}
		return Optional.empty();
	}
	
	@Override
	public String getXMLNodeName()
	{
		return "executionAnalysis";
	}
	
	@Override
	public String getInnerXML()
	{
		// Root attributes come straight from the fields, so the average is the raw double and the
		// threshold is the value as stored.
		StringBuilder buff = new StringBuilder("<execData").append(" totalExecs=\"").append(this.totalExecutions)
				.append("\" numHours=\"").append(this.numberOfHoursWithExecs).append("\" numHoursExceed=\"")
				.append(this.numberOfHoursExceedingThreshold).append("\" avgPerHour=\"")
				.append(this.getAverageExecutionsPerHour()).append("\" threshold=\"")
				.append(this.executionPerHourThreshold).append("\">\n");

		// Writes one hour element per entry, in the list's current order: insertion order unless a
		// getter sorted the list first.
		for(SQLExecutionsForHour forHour : this.topHoursByExecutions)
		{
			buff.append("<hour number=\"").append(forHour.getHourNumber()).append("\" execs=\"")
					.append(forHour.getExecutionCount()).append("\"/>\n");
		}

		buff.append("</execData>\n");
		return buff.toString();
	}
}
