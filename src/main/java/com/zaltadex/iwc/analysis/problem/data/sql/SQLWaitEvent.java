/*
 * Describes one wait event for a SQL statement: its id and name, plus actual, weighted and
 * percentage wait figures and a multiplier. Each figure is only stored here and set by callers
 * through its setter; none is computed from the others.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.utils.NumberUtils;

public class SQLWaitEvent
{
  private String waitId;
  private String waitName;
	/**
	 * Defaults to 100 until setWaitTimeMultiplier changes it; within this class only its getter
	 * reads it.
	 */
	private float waitTimeMultiplier = 100;
	private double actualWaitTime;
	private double weightedWaitTime;
	private double percentOfTotalWaitTime;


  public SQLWaitEvent(String waitId, String waitName)
  {
    this.waitId   	= waitId;
    this.waitName  	= waitName;
  }


  public String getWaitId()
  {
    return waitId;
  }


  public String getWaitName()
  {
    return waitName;
  }


  public float getWaitTimeMultiplier()
  {
		return waitTimeMultiplier;
  }


	public void setWaitTimeMultiplier(float waitTimeMultiplier)
	{
		this.waitTimeMultiplier = waitTimeMultiplier;
	}


	public double getActualWaitTime()
	{
		return actualWaitTime;
	}


	public String getFormattedActualWaitTime()
	{
		return AnalysisUtils.getFormattedWaitTime(getActualWaitTime());
	}


	public void setActualWaitTime(double waitTime)
	{
		this.actualWaitTime = waitTime;
	}


	public double getWeightedWaitTime()
	{
		return weightedWaitTime;
	}


	public void setWeightedWaitTime(double weightedWaitTime)
	{
		this.weightedWaitTime = weightedWaitTime;
	}


	/**
	 * Written here but read back through getPercentOfSQLWaitTime, since both use the same field.
	 */
	public void setPercentOfTotalWaitTime(double percentOfTotalWaitTime)
	{
		this.percentOfTotalWaitTime = percentOfTotalWaitTime;
	}


	public double getPercentOfSQLWaitTime()
	{
		return percentOfTotalWaitTime;
	}

	public String getFormattedPercentOfSQLWaitTime()
	{
		return NumberUtils.formatNumber(getPercentOfSQLWaitTime());
	}


	public String toString()
	{
		// Reports the actual wait time, not the weighted one.
		return waitName + " was high for this SQL [time=" +
		                  NumberUtils.formatNumber(actualWaitTime) + ", %=" +
		                  NumberUtils.formatNumber(getPercentOfSQLWaitTime()) + "]";
	}
}
