/*
 * Holds the current and historical average wait time per execution for one problem statement and
 * turns them into summaries, a detail map, the shared average-wait-time chart and an XML element.
 * Both values are filled in through their setters after construction and stay 0.0 until then, so
 * summaries read earlier report a zero wait time.
 */
package com.zaltadex.iwc.analysis.problem.data.sql.historical;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemHistoricalAnalysisData;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.charts.ChartProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SQLAverageExecutionTimeData extends AbstractProblemHistoricalAnalysisData
{
	/**
	 * Current period's average wait per execution, as reported in both summaries.
	 */
	private double averageExecutionTime;
	/**
	 * Average over the earlier days used for comparison, shown in the detail map and XML but not
	 * in the summaries.
	 */
	private double historicalAverageExecutionTime;
	
	public SQLAverageExecutionTimeData(Problem problem, int analysisRank, 
			double scoreAdjustment, long historicalStartTime)
	{
		super(problem, analysisRank, scoreAdjustment, historicalStartTime);
	}
	
	@Override
	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_AVERAGE_WAITTIME;
	}
	
	@Override
	public String getAnalysisSummary()
	{
		return "average wait time (" + AnalysisUtils.getFormattedWaitTime(averageExecutionTime) + ") higher than normal";
	}

	@Override
	public Optional<String> getTuningSummary()
	{
		return Optional.of("Had higher than normal wait time per execution (" + 
				AnalysisUtils.getFormattedWaitTime(averageExecutionTime) + ").");
	}

	public double getAverageExecutionTime()
	{
		return averageExecutionTime;
	}

	public String getFormattedAverageExecutionTime()
	{
		return AnalysisUtils.getFormattedWaitTime(averageExecutionTime);
	}
	public void setAverageExecutionTime(double averageExecutionTime)
	{
		this.averageExecutionTime = averageExecutionTime;
	}

	public double getHistoricalAverageExecutionTime()
	{
		return historicalAverageExecutionTime;
	}

	public String getFormattedHistoricalAverageExecutionTime()
	{
		return AnalysisUtils.getFormattedWaitTime(historicalAverageExecutionTime);
	}

	public void setHistoricalAverageExecutionTime(
			double historicalAverageExecutionTime)
	{
		this.historicalAverageExecutionTime = historicalAverageExecutionTime;
	}

	@Override
	public boolean hasSupportingChart()
	{
		return true;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public List<ChartProperties> getChartProperties()
	{
		return chartPropertiesAsList(getAverageSQLWaitTimeChartProperties());
	}
	
	@Override
	public Map<String, Object> getAnalysisDetails()
	{
		Map<String, Object> analysis = new HashMap<String, Object>();
		// The map gets the raw doubles, not the formatted strings, alongside the formatted
		// historical date range.
		analysis.put("averageExecutionTime", averageExecutionTime);
		analysis.put("historicalAverageExecutionTime", historicalAverageExecutionTime);
		analysis.put("historicalDateRange", getFormattedHistoricalDateRange());
		return analysis;
	}

	@Override
	public String getXMLNodeName()
	{
		return "averageWaitTimeAnalysis";
	}

	@Override
	public String getInnerXML()
	{
		// Values use Java's default double text, so 0.25 prints as 0.25, while values of ten
		// million or more use exponent form such as 1.5E7.
		return "<averageWaitTimes historicalStartTime=\"" + this.getHistoricalStartTime() + "\" " +
				"current=\"" + averageExecutionTime + "\" " + 
			   "historical=\"" + historicalAverageExecutionTime +
			   "\"/>\n";
	}

}
