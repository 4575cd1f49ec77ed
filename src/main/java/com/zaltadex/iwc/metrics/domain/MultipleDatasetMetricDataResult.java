package com.zaltadex.iwc.metrics.domain;

public class MultipleDatasetMetricDataResult extends MetricDataResult
{
	private static final long serialVersionUID = 8635235645306607873L;
	
	public MultipleDatasetMetricDataResult(MetricInstance instanceOfMetric, 
			long fromTimestamp, long toTimestamp)
	{
		// The superclass is given the time range; data arrives later as whole datasets.
		super(instanceOfMetric, fromTimestamp, toTimestamp);	
	}

	
	/**
	 * Intentionally does nothing.
	 * 
	 * The convention for this subclass is that the data points will be added by adding
	 * individual datasets. Adding data points one by one here would only violate the 
	 * assumptions of the subclass.
	 */
	public void addDataPoint(MetricDataPoint dataPoint)
	{
		// do nothing -- data points are added as whole datasets
	}
	
	/**
	 * always returns null.
	 * 
	 * The convention for this subclass is that the data points will be added by adding
	 * individual datasets. By returning null, we're enforcing the convention.  Otherwise,
	 * we'd either return an empty list (which would obscure the problem) or we'd return 
	 * a concatenated list of all datasets which could be a memory problem and still doesn't
	 * reflect the conventions we're using in this subclass
	 */
	public MetricDataPoint[] getMetricsDataPoints()
	{
		// Callers must null-check; data is reached through the datasets instead.
		return null;
	}

	@Override
	public MetricDataPoint getLatestMetricsDataPoint() {
		// TODO: this is weird. The superclass doesn't reflect the fact that dataPoints 
		//  can be null
		return super.getLatestMetricsDataPoint();
	}
	
	/**
	 * Intentionally does nothing.
	 * 
	 * The convention for this subclass is that the data points will be added by adding
	 * individual datasets, so no separators are inserted here.
	 */
	public void addSeparator()
	{
		// do nothing
	}
}
