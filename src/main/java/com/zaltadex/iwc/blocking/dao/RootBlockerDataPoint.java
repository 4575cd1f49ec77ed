/*
 * Read-only holder for one root-blocker point: a timestamp in both seconds and milliseconds, a
 * series id, and float wait and impact times.
 */
package com.zaltadex.iwc.blocking.dao;

public class RootBlockerDataPoint
{
	private long secondsSinceEpoch;
	private long millisSinceEpoch;
	private String seriesId;
	private float waitTime;
	private float impactTime;

	/**
	 * Impact time comes before wait time here, the reverse of the field order, so callers must
	 * pass them in this order.
	 */
	public RootBlockerDataPoint(long secondsSinceEpoch, long millisSinceEpoch, String seriesId, float impactTime, float waitTime)
	{
		super();
		this.secondsSinceEpoch = secondsSinceEpoch;
		this.millisSinceEpoch = millisSinceEpoch;
		this.seriesId = seriesId;
		this.waitTime = waitTime;
		this.impactTime = impactTime;
	}

	public long getSecondsSinceEpoch()
	{
		return secondsSinceEpoch;
	}

	public long getMillisSinceEpoch()
	{
		return millisSinceEpoch;
	}

	public String getSeriesId()
	{
		return seriesId;
	}

	public float getWaitTime()
	{
		return waitTime;
	}
	
	public float getImpactTime()
	{
		return impactTime;
	}

}
