/*
 * Pairs a SQL statement's hash and name with its wait time, and orders such pairs so that the
 * longest wait sorts first.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

public class SQLStatementWaitTime implements Comparable<SQLStatementWaitTime>
{
	private String hash;
	private String name;
	private double waitTime;


	public SQLStatementWaitTime(String hash, String name, double waitTime)
	{
		this.hash  = hash;
		this.name  = name;
		this.waitTime = waitTime;
	}


	public String getHash()
	{
		return hash;
	}


	public String getName()
	{
		return name;
	}


	public double getWaitTime()
	{
		return waitTime;
	}


	public int compareTo(SQLStatementWaitTime comparable)
	{
		// Descending by wait time: 9.0 against 4.0 returns -1, placing the 9.0 entry earlier.
		if (waitTime > (comparable).waitTime)
			return -1;
		else if (waitTime < comparable.waitTime)
			return 1;
		else
			return 0;
	}
}
