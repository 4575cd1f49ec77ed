/*
 * Marker data point standing for a missing value: reading its max, min, sum or value throws
 * UnsupportedOperationException.
 */
package com.zaltadex.iwc.metrics.domain;

public class NullMetricDataPoint extends MetricDataPoint
{
	private static final long serialVersionUID = 356080774062196945L;
	/**
	 * Shared message for each of these exceptions.
	 */
	static final String MSG="this object is a null marker";

	@Override
	public Double getMax() {
		throw new UnsupportedOperationException(MSG);
	}

	@Override
	public Double getMin() {
		throw new UnsupportedOperationException(MSG);
	}

	@Override
	public Double getSum() {
		throw new UnsupportedOperationException(MSG);
	}

	@Override
	public double getValue() {
		throw new UnsupportedOperationException(MSG);
	}
}
