/*
 * Holds the sort-merge-passes-per-execution figure and its threshold for one problem, and renders
 * them as summary text, XML and a details map. Both values start at zero and are filled in through
 * setters after construction, so until set every summary, the XML and the map report 0. The text
 * forms pass the raw value through NumberUtils.formatNumber with a second argument of 1. The XML
 * writes the raw doubles instead.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class SQLSortMergePassesData extends AbstractProblemAnalysisData
{
	/**
	 * Read by both summaries, the details map and the XML; stays 0.0 until
	 * setSortMergePassesPerExec is called.
	 */
	private double sortMergePassesPerExec;
	private double sortMergePassesThreshold;

	public SQLSortMergePassesData(Problem problem, int dbId, double thresholdValue)
	{
		super(problem, dbId, thresholdValue);
	}


	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_SORT_MERGE_PASSES;
	}


	public String getAnalysisSummary()
	{
		return "had " + getFmtSortMergePassesPerExec() + " sort merge passes";
	}


	@Override
	public Optional<String> getTuningSummary()
	{
		return Optional.of("Had " + getFmtSortMergePassesPerExec() + " sort merge passes per execution.");
	}


	public String getXMLNodeName()
	{
		return "sqlSortMergePassesAnalysis";
	}


	public double getSortMergePassesPerExec()
	{
		return sortMergePassesPerExec;
	}


	public String getFmtSortMergePassesPerExec()
	{
		return NumberUtils.formatNumber(sortMergePassesPerExec, 1);
	}


	public void setSortMergePassesPerExec(double sortMergePassesPerExec)
	{
		this.sortMergePassesPerExec = sortMergePassesPerExec;
	}


	public double getSortMergePassesThreshold()
	{
		return sortMergePassesThreshold;
	}


	public void setSortMergePassesThreshold(double sortMergePassesThreshold)
	{
		this.sortMergePassesThreshold = sortMergePassesThreshold;
	}


	public String getFmtThreshold()
	{
		return NumberUtils.formatNumber(sortMergePassesThreshold, 1);
	}


	public String getInnerXML()
	{
		StringBuilder xmlBuffer = new StringBuilder();

		xmlBuffer.append("<sqlSortMergePasses sqlSortMergePassesPerExec=\"");
		// Appended as a raw double by StringBuilder, so 2.5 is written as 2.5 and 3 as 3.0, unlike
		// the formatted text forms.
		xmlBuffer.append(getSortMergePassesPerExec());
		xmlBuffer.append("\" sqlSortMergePassesThreshold=\"");
		xmlBuffer.append(getSortMergePassesThreshold());
		xmlBuffer.append("\"/>\n");

		return xmlBuffer.toString();
	}


	public boolean hasSupportingChart()
	{
		return false;
	}


	public Map<String, Object> getAnalysisDetails()
	{
		// Returns an immutable single-entry map, so callers cannot add further details to it.
		return Collections.singletonMap("sortMergePasses", getFmtSortMergePassesPerExec());
	}
}
