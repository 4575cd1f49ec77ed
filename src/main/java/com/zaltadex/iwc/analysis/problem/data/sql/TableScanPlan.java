/*
 * Groups the table scans found in one execution plan, identified by its hash, and ranks plans
 * against each other. Scans can be added one at a time or by swapping in a whole list.
 * getTableScans sorts the held list in place before returning a read-only view.
 * getTableScanProperties counts scans by their text.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableScanPlan implements Comparable<TableScanPlan>
{
	private String planHash;
	private boolean xmlPlan;
	private List<ProblemTableScan> tableScans = new ArrayList<ProblemTableScan>();

	public TableScanPlan(String planHash, boolean xmlPlan)
	{
		this.planHash = planHash;
		this.xmlPlan = xmlPlan;
	}


	public String getPlanHash()
	{
		return planHash;
	}

	public boolean isXMLPlan()
	{
		return xmlPlan;
	}


	public void addTableScans(List<ProblemTableScan> tableScans)
	{
		// Stores the caller's list itself and drops any scans added before; later addTableScan
		// calls and sorting change that same list.
		this.tableScans = tableScans;
	}


	public void addTableScan(ProblemTableScan tableScan)
	{
		tableScans.add(tableScan);
	}


	public int getNumberOfTableScans()
	{
		return tableScans.size();
	}


	public List<ProblemTableScan> getTableScans()
	{
		Collections.sort(tableScans);
		return Collections.unmodifiableList(tableScans);
	}


	public List<TableScanProperties> getTableScanProperties()
	{
		// Groups scans by text and counts them: texts A, B, A give A with 2 and B with 1, and the
		// sort puts A first.
		Map<String,TableScanProperties> scanProps = new HashMap<String,TableScanProperties>();

		for (ProblemTableScan tableScan : tableScans)
		{
			String text = tableScan.getText();
			TableScanProperties properties = scanProps.get(text);

			if (properties == null)
			{
				properties = new TableScanProperties(text);
				scanProps.put(text, properties);
			}

			properties.setNumberOfOccurrencs(properties.getNumberOfOccurrences() + 1);
		}

		ArrayList<TableScanProperties> tableScanProperties = new ArrayList<TableScanProperties>(scanProps.values());
		Collections.sort(tableScanProperties);

		return tableScanProperties;
	}


	public double getCummulativeStatisticValue()
	{
		// An empty plan sums to 0.0.
		double statisticValue = 0;

		for (ProblemTableScan tableScan : tableScans)
			statisticValue += tableScan.getScanStatisticValue();

		return statisticValue;
	}


	/**
	 * Recomputes both sums on every comparison. On equal sums the plan with more scans sorts
	 * first, so 3 scans against 2 returns -1.
	 */
	public int compareTo(TableScanPlan o)
	{
		// Test statistic values in descending order
		double diff = getCummulativeStatisticValue() - o.getCummulativeStatisticValue();

		if (diff > 0)
			return -1;
		else if (diff < 0)
			return 1;

		// Test number of table scans in descending order
		return o.getNumberOfTableScans() - getNumberOfTableScans();
	}
}
