/*
 * Collects the wait events whose time grew for one problem SQL statement and renders them as a
 * chart request, a detail map, short summaries and an XML fragment. Callers add events one at a
 * time. The summary, tuning-summary and array getters each sort the shared list in place by
 * descending share of SQL wait time, so the XML and detail map follow that order afterwards. The
 * chart and detail methods cast getProblem() to ProblemSQLStatement, so the problem passed in must
 * be one.
 */
package com.zaltadex.iwc.analysis.problem.data.sql.historical;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemHistoricalAnalysisData;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartTitle;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class IncreasedWaitEventContributions 
	extends AbstractProblemHistoricalAnalysisData
{
	/**
	 * Kept in insertion order until a sorting getter runs; that sort then changes the order that
	 * getInnerXML and getAnalysisDetails see.
	 */
	private List<IncreasedSQLWaitEvent> waitEvents = new ArrayList<IncreasedSQLWaitEvent>();

	public IncreasedWaitEventContributions(Problem problem,
			int analysisRank, double scoreAdjustment,
			long historicalStartTime)
	{
		super(problem, analysisRank, scoreAdjustment, historicalStartTime);
	}
	
	public void addIncreasedWaitEvent(IncreasedSQLWaitEvent waitEvent)
	{
		waitEvents.add(waitEvent);
	}
	
	public int getNumberOfIncreasedWaitEvents()
	{
		return waitEvents.size();
	}

	@Override
	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_INCREASED_WAITEVENTS;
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
		ProblemSQLStatement problem = (ProblemSQLStatement) getProblem();
		// When the statement's average execution time also rose, the shared average-wait-time
		// chart is reused instead of a top-waits chart.
		if (problem.getAverageExecutionTimeIncreased())
		{
			return chartPropertiesAsList(getAverageSQLWaitTimeChartProperties());
		}
		else
		{
			// Otherwise build a daily top-waits trend for this one statement, from the historical
			// start up to the analysis start, keeping the top 50 waits and folding the rest into
			// an all-others series.
			TrendChartProperties cp = new TrendChartProperties(problem.getDatabase(), 
					TrendChart.TOP_WAITS_FOR_SQL);
			cp.setFixedParameter(problem.getHash(), problem.getName());
			cp.setTopN(50);
			cp.setShowAllOthers(true);
			cp.setGranularity(TrendDataGranularity.DAY);
			cp.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
			cp.getTemporalProperties().setCustomDateRange(getHistoricalStartTime(), 
					problem.getAnalysisStartTime());
			cp.setShowSQLStatistics(false);
			ChartTitle title = cp.getChartAttributes().getChartTitle();
			title.addLine(ChartTitleBuilder.getTitleDescriptionLine(cp));
			
			// A null range means no hour limit. Otherwise the chart is clipped to those hours and
			// the title names the hour after the last one included, e.g. an end hour of 13 is
			// shown through formatHourNumber(14).
			int[] hourRange = AnalysisUtils.getTrendDataHourRange(problem.getAnalysisEndTime());
			if (hourRange != null)
			{
				cp.getTemporalProperties().setHourRange(hourRange[0], hourRange[1]);
				title.addLine("Only includes data to " + 
						DateTimeUtils.formatHourNumber(hourRange[1] + 1));
			}
			
			return chartPropertiesAsList(cp);
		}
	}

	@Override
	public Map<String, Object> getAnalysisDetails()
	{
		Map<String, Object> analysisDetails = new HashMap<String, Object>();
		analysisDetails.put("averageExecutionTimeIncreased", 
				((ProblemSQLStatement) getProblem()).getAverageExecutionTimeIncreased());
		// Each wait becomes a map of its name and formatted percent, in whatever order the list
		// holds at that moment.
		analysisDetails.put("waits", waitEvents.stream().map(w -> {
			Map<String, String> waitMap = new HashMap<String, String>();
			waitMap.put("waitName", w.getWaitName());
			waitMap.put("waitTimePercent", w.getFormattedPercentOfSQLWaitTime());
			return waitMap;
		})
		.collect(Collectors.toList()));
		
		return analysisDetails;
	}

	@Override
	public String getAnalysisSummary()
	{
		if (!waitEvents.isEmpty())
		{
			// Sorting first makes index 0 the wait with the largest share of SQL wait time; an
			// empty list yields null.
			Collections.sort(waitEvents);
			return waitEvents.get(0).getWaitName() + " suddenly taking more time";
		}
		
		return null;
	}

	@Override
	public Optional<String> getTuningSummary()
	{
		if (!waitEvents.isEmpty())
		{
			Collections.sort(waitEvents);
			String summary = "This wait activity is suddenly taking more time: " +
					waitEvents.get(0).getWaitName() + ".";
			return Optional.of(summary);
		}
		
		return Optional.empty();
	}

	public IncreasedSQLWaitEvent[] getWaitEvents()
	{
		// Sort by high waits to lowest waits
		Collections.sort(waitEvents);
		return waitEvents.toArray(new IncreasedSQLWaitEvent[waitEvents.size()]);
	}
	
	@Override
	public String getXMLNodeName()
	{
		return "increasedWaitContributionAnalysis";
	}

	@Override
	public String getInnerXML()
	{
		// With no events the result is an empty string rather than an empty increasedWaits
		// element.
		if (waitEvents.isEmpty()) return "";
		
		StringBuilder xml = new StringBuilder();
		xml.append("<increasedWaits historicalStartTime=\"").append(getHistoricalStartTime()).append("\">\n");
		for (IncreasedSQLWaitEvent waitEvent : waitEvents)
		{
			// Only the name is XML-escaped; the new flag is written as 1 or 0.
			xml.append("<wait id=\"").append(waitEvent.getWaitId())
			   .append("\" name=\"").append(StringUtils.escapeXML(waitEvent.getWaitName()))
			   .append("\" waitTime=\"").append(waitEvent.getActualWaitTime())
			   .append("\" multiplier=\"").append(waitEvent.getWaitTimeMultiplier())
			   .append("\" new=\"").append(waitEvent.getNewWaitEvent() ? "1" : "0")
			   .append("\"/>\n");
		}
		xml.append("</increasedWaits>\n");
		return xml.toString(); 
	}

}
