/*
 * Counts how many times one table scan text occurs, and orders entries so the most frequent comes
 * first.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

public class TableScanProperties implements Comparable<TableScanProperties>
{
	private String text;
	private int numOccurrences;


	public TableScanProperties(String text)
	{
		this.text = text;
	}


	public String getText()
	{
		return text;
	}


	public void setNumberOfOccurrencs(int numOccurrences)
	{
		this.numOccurrences = numOccurrences;
	}


	public int getNumberOfOccurrences()
	{
		return numOccurrences;
	}


	/**
	 * With 2 here and 5 in the other, it returns 3, so the entry with 5 sorts first.
	 */
	public int compareTo(TableScanProperties o)
	{
		// Order in descending order
		return o.numOccurrences - numOccurrences;
	}
}
