package com.zaltadex.iwc.metrics.domain;

/**
 * The baseline of a metric for one hour of the day: the average and the band of normal values.
 * Baselines are ordered by hour.
 */
public class MetricBaselineData implements Comparable<MetricBaselineData>
{
	private final int hourNumber;
	private final double lowerValue;
	private final double upperValue;
	private final double average;
	
	public MetricBaselineData(int hourNumber, double lowerValue, double upperValue, double average)
	{
		this.hourNumber = hourNumber;
		this.lowerValue = lowerValue;
		this.upperValue = upperValue;
		this.average = average;
	}
	
	/**
	 * @return the hour of the day, 0 to 23
	 */
	public int getHourNumber()
	{
		return hourNumber;
	}
	
	public double getLowerValue()
	{
		return lowerValue;
	}
	
	public double getUpperValue()
	{
		return upperValue;
	}
	
	public double getAverage()
	{
		return average;
	}
	
	/**
	 * Orders the baseline by hour of the day.
	 */
	@Override
	public int compareTo(MetricBaselineData other)
	{
		// Only the hour is compared. Two baselines of one hour sort as equal, and a sorted set
		// would keep just one of them.
		return Integer.compare(hourNumber, other.hourNumber);
	}
}
