/*
 * Collects baseline entries for one percentile band. It keeps a running minimum and maximum across
 * every entry's average, lower value and upper value.
 */
package com.zaltadex.iwc.metrics.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MetricBaselineDataSet
{
	private int lowerPercentile;
	private int upperPercentile;
	private double minValue=Double.MAX_VALUE;
	private double maxValue=-1.0;
	// One hour, in milliseconds
	private long duration=3600000;
	
	// Order cannot be guaranteed
	List<MetricBaselineData> dataList=new ArrayList<>();
	
	
	public MetricBaselineDataSet(int lowerPercentile,int upperPercentile)
	{
		this.lowerPercentile=lowerPercentile;
		this.upperPercentile=upperPercentile;
	}

	public int getLowerPercentile()
	{
		return lowerPercentile;
	}

	public int getUpperPercentile()
	{
		return upperPercentile;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	
	public boolean getDataExists()
	{
		return !dataList.isEmpty();
	}
	
	
	public int getCount()
	{
		return dataList.size();
	}

	/**
	 * Sorts the live list in place on each call, by MetricBaselineData's natural order, because
	 * entries can be added in any order.
	 */
	public List<MetricBaselineData> getDataSet()
	{
		Collections.sort(dataList);
		return dataList;
	}

	/**
	 * Returns null while the set is empty, because minValue and maxValue still hold their starting
	 * sentinels then.
	 */
	public Double getMinimumValue()
	{
		return getDataExists() ? minValue : null;
	}
	
	
	public Double getMaximumValue()
	{
		return getDataExists() ? maxValue : null;
	}

	/**
	 * Widens the range with the average and both bounds. For example, average 5, lower 3 and upper
	 * 8 on an empty set give minimum 3 and maximum 8.
	 */
	public void addBaselineData(MetricBaselineData data)
	{
		dataList.add(data);
		if (data.getAverage() < minValue)
		{
			minValue = data.getAverage();
		}
		if (data.getLowerValue() < minValue)
		{
			minValue = data.getLowerValue();
		}
		if (data.getAverage() > maxValue)
		{
			maxValue = data.getAverage();
		}
		if (data.getUpperValue() > maxValue)
		{
			maxValue = data.getUpperValue();
		}
	}
	
	public void addBaselineData(int hourOfDay,double average,double lowerValue,double upperValue)
	{
		// This method takes the average before the bounds, while the MetricBaselineData
		// constructor takes it after them, so the arguments are reordered here.
		addBaselineData(new MetricBaselineData(hourOfDay,lowerValue,upperValue,average));
	}

}
