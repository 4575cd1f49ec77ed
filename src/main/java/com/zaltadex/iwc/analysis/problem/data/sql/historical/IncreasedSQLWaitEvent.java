/*
 * Extends a SQL wait event with a new-wait flag and orders events by descending share of SQL wait
 * time.
 */
package com.zaltadex.iwc.analysis.problem.data.sql.historical;

import com.zaltadex.iwc.analysis.problem.data.sql.SQLWaitEvent;

public class IncreasedSQLWaitEvent extends SQLWaitEvent
	implements Comparable<IncreasedSQLWaitEvent>
{
	private boolean newWait;

	public IncreasedSQLWaitEvent(String waitId, String waitName)
	{
		super(waitId, waitName);
	}

	public void setNewWaitEvent(boolean newWait)
	{
		this.newWait = newWait;
	}

	public boolean getNewWaitEvent()
	{
		return newWait;
	}

	@Override
	public int compareTo(IncreasedSQLWaitEvent otherWait)
	{
		// Descending order: 40% against 25% gives a diff of 15, so -1 puts the 40% wait first.
		double diff = getPercentOfSQLWaitTime()
				- otherWait.getPercentOfSQLWaitTime();
		return (diff > 0.0 ? -1 : diff < 0.0 ? 1 : 0);
	}

}
