/*
 * A serializable sample in a metric series: a timestamp and a value, plus an optional sum, minimum
 * and maximum that stay null when the three-argument constructor is used. getSummaryValue picks
 * one of these by MetricSummaryType. The separator flag makes toString drop the timestamp and
 * value.
 */
package com.zaltadex.iwc.metrics.domain;

import java.io.Serializable;

public class MetricDataPoint implements Serializable
{
	private static final long serialVersionUID = 1361786854203092734L;

	private boolean separator;
	private long timestamp;
	private double value;
	private Double sum;
	private Double min;
	private Double max;

	public MetricDataPoint()
	{
	}

	public MetricDataPoint(boolean separator,long timestamp,double value)
	{
		this.separator = separator;
		this.timestamp = timestamp;
		this.value = value;
	}

	public MetricDataPoint(boolean separator,long timestamp,double value,double sum,double min,double max)
	{
		this.separator = separator;
		this.timestamp = timestamp;
		this.value = value;
		this.sum = sum;
        this.min = min;
        this.max = max;
    }

    public boolean isSeparator() 
    {
        return separator;
    }
    
    public void setSeparator(boolean separator) 
    {
        this.separator = separator;
    }
    
    public long getTimestamp()
    {
        return timestamp;
    }
    
    public void setTimestamp(long timestamp) 
    {
        this.timestamp = timestamp;
    }
    
    public double getValue() 
    {
        return value;
    }
    
    public void setValue(double value)
    {
        this.value = value;
    }
    
    /**
     * AVERAGE returns the plain value, which is never null. MAXIMUM, MINIMUM and SUM return the
     * optional fields, which may be null, and any other type returns null. A null summaryType
     * throws NullPointerException at the switch.
     */
    public Double getSummaryValue(final MetricSummaryType summaryType)
    {
    	switch (summaryType)
    	{
    		case AVERAGE:
    			return getValue();
    	
    		case MAXIMUM:
    			return getMax();
    			
    		case MINIMUM:
    			return getMin();
    			
    		case SUM:
    			return getSum();
    			
    		default:
    			return null;
    	}
    }
    
    public Double getSum() 
    {
    	return this.sum;
    }
    
    public void setSum(Double sum) 
    {
    	this.sum = sum;
    }
    
    public Double getMin() 
    {
    	return this.min;
    }
    
    public void setMin(Double min) 
    {
        this.min = min;
    }
    
    public Double getMax() 
    {
    	return this.max;
    }
    
    public void setMax(Double max) 
    {
    	this.max = max;
    }

/**
 * For example, timestamp 1000, value 2.5 and sum 5.0 print as "[1000, 2.5,sum=5.0]", and a
 * separator point with no extras prints "[]".
 */
public String toString()
{
	StringBuffer buffer=new StringBuffer();
	buffer.append('[');

	if(!separator)
	{
		buffer.append(timestamp).append(", ").append(value);
	}
	if(sum!=null)
	{
		buffer.append(",sum=").append(sum);
	}
	if(min!=null)
	{
		buffer.append(",min=").append(min);
	}
	if(max!=null)
	{
		buffer.append(",max=").append(max);
	}
	buffer.append(']');
	return buffer.toString();
}

}
