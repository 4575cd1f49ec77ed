/*
 * Holds the plans of one problem that show full table or index scans, and renders them as summary
 * text, a details map and nested plan and row XML. Plans are added one at a time or by replacing
 * the whole list. getTableScanPlans sorts the held list in place by cumulative statistic value and
 * then scan count. getInnerXML walks the list in its current order and takes each plan's rows
 * through getTableScans, which sorts that plan's scans.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class TableScanPlans extends AbstractProblemAnalysisData
{
	private List<TableScanPlan> tableScanPlans = new ArrayList<TableScanPlan>();


	/**
	 * @param problem			The Problem this object is calculating data for.
	 * @param dbId				The Id of this database in the IWC repository
	 * @param thresholdValue	The configured threshold for this analysis type
	 */
	public TableScanPlans(Problem problem, int dbId, double thresholdValue)
	{
		super(problem, dbId, thresholdValue);
	}


	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_TABLE_SCAN;
	}


	public String getAnalysisSummary()
	{
		return "plan indicates a full table/index scan";
	}


	@Override
	public Optional<String> getTuningSummary()
	{
		return Optional.of("Has plan(s) indicating a full table/index scan.");
	}


	public boolean hasSupportingChart()
	{
		return false;
	}


	public Map<String,Object> getAnalysisDetails()
	{
		// This Collectors.toMap call has no merge function, so two plans with the same hash throw
		// IllegalStateException. Each map value is that plan's list of scan texts with their
		// counts.
		return tableScanPlans.stream().collect(Collectors.toMap(TableScanPlan::getPlanHash,
																														TableScanPlan::getTableScanProperties));
	}


	public void addTableScanPlans(List<TableScanPlan> tableScans)
	{
		// Keeps the caller's list itself and drops any plans added earlier.
		this.tableScanPlans = tableScans;
	}


	public void addTableScanPlan(TableScanPlan tableScan)
	{
		this.tableScanPlans .add(tableScan);
	}


	public List<TableScanPlan> getTableScanPlans()
	{
		Collections.sort(tableScanPlans);
		return Collections.unmodifiableList(tableScanPlans);
	}


	public int getPlanCount()
	{
		// Counts plans, not the individual scans inside them.
		return tableScanPlans.size();
	}


	public String getXMLNodeName()
	{
		return "tableScanAnalysis";
	}


	public String getInnerXML()
	{
		StringBuilder builder = new StringBuilder();

		for (TableScanPlan tableScanPlan : tableScanPlans)
		{
			builder.append("<plan hash=\"");
			builder.append(tableScanPlan.getPlanHash());
			builder.append("\" xmlPlan=\"");
			builder.append(tableScanPlan.isXMLPlan());
			builder.append("\">\n");

			for (ProblemTableScan tableScan : tableScanPlan.getTableScans())
			{
				builder.append("<row index=\"");
				builder.append(tableScan.getIndex());
				builder.append("\" statDesc=\"");
				builder.append(tableScan.getScanStatisticDescription());
				builder.append("\" statValue=\"");
				builder.append(tableScan.getScanStatisticValue());
				builder.append("\"/>\n");
			}

			builder.append("</plan>\n");
		}

		return builder.toString();
	}
}
