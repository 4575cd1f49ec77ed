package com.zaltadex.idc.metrics.domain;

/**
 * One value of one metric at one moment. objectId may be null, and it is then written as NULL.
 */
public class MetricDataPoint
{

	private Long entityId;
	private Long metricId;
	private Long objectId;
	private long timeStamp;
	private double value;
	
	/**
	 * Creates a point without an object id.
	 */
	public MetricDataPoint(Long metricId, Long entityId, long timeStamp, double value)
	{
		this(metricId,entityId, null, timeStamp, value);
	}
	
	public MetricDataPoint(Long metricId, Long entityId, Long objectId, long timeStamp, double value)
	{
		this.metricId = metricId;
		this.entityId = entityId;
		this.objectId = objectId;
		this.timeStamp = timeStamp;
		this.value = value;
	}
	/**
	 * @return the metricId
	 */
	public Long getMetricId()
	{
		return metricId;
	}

	/**
	 * @param metricId the metricId to set
	 */
	public void setMetricId(Long metricId)
	{
		this.metricId = metricId;
	}

	/**
	 * @return the objectId
	 */
	public Long getObjectId()
	{
		return objectId;
	}

	/**
	 * @param objectId the objectId to set
	 */
	public void setObjectId(Long objectId)
	{
		this.objectId = objectId;
	}

	/**
	 * @return the entityId
	 */
	public Long getEntityId()
	{
		return entityId;
	}

	/**
	 * @param entityId the entityId to set
	 */
	public void setEntityId(Long entityId)
	{
		this.entityId = entityId;
	}

	/**
	 * @return the timeStamp
	 */
	public long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	/**
	 * @return the value
	 */
	public double getValue()
	{
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(double value)
	{
		this.value = value;
	}
	
	

}
