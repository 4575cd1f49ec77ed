package com.zaltadex.idc.metrics.domain;

import com.zaltadex.idc.domain.MonitoredEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MetricData
{
	private MonitoredEntity entity;
	/**
	 * A TreeMap keeps sample times sorted, which getSampleTimes and getLatestSampleTime depend on.
	 */
	private Map<Long,List<MetricDataPoint>> dataMap = new TreeMap<Long,List<MetricDataPoint>>();
	
	public MetricData(MonitoredEntity entity)
	{
		// Rejected here because mergeData and the persistence code call entity methods without
		// null checks.
		if(entity == null) throw new IllegalArgumentException("MonitoredEntity cannot be null");
		this.entity = entity;
	}

	/**
	 * @return the entity
	 */
	public MonitoredEntity getMonitoredEntity()
	{
		return entity;
	}
	
	public void addDataPoints(long sampleTime, List<MetricDataPoint> dataPoints)
	{
		addDataPoints(Long.valueOf(sampleTime), dataPoints);
	}
	
	public void addDataPoints(Long sampleTime, List<MetricDataPoint> dataPoints)
	{
		getDataListForSampleTime(sampleTime).addAll(dataPoints);
	}
	
	public void addDataPoint(MetricDataPoint dataPoint)
	{
		// The point's own time stamp is the key, so it is grouped with any list already added for
		// that time.
		getDataListForSampleTime(dataPoint.getTimeStamp()).add(dataPoint);
	}
	
	public boolean containsData()
	{
		// A sample time that was added with an empty list still counts as data, because its key
		// stays in the map.
		return !dataMap.isEmpty();
	}
	
	/**
	 * Gets the list of data points for the specified sample time, or a new list if the specified list does not exists.
	 * @param sampleTime  The sample time
	 * @return  The list of data points
	 */
	private List<MetricDataPoint> getDataListForSampleTime(Long sampleTime)
	{
		List<MetricDataPoint> dataPoints = dataMap.get(sampleTime);
		if(dataPoints == null)
		{
			dataPoints = new ArrayList<MetricDataPoint>();
			dataMap.put(sampleTime, dataPoints);
		}
		return dataPoints;
	}
	
	/**
	 * Gets the list of times that correspond to the sample times for which data exists for this entity.
	 * The list is ordered from earliest to latest.
	 * @return
	 */
	public Long[] getSampleTimes()
	{
		return dataMap.keySet().toArray(new Long[dataMap.size()]);
	}
	
	/**
	 * Gets the latest sample time for which data exists.
	 * @return the latest sample time, or null if no data exists.
	 */
	public Long getLatestSampleTime()
	{
		if(!dataMap.isEmpty())
		{
			Long[] sampleTimes = getSampleTimes();
			// The last key in sorted order is the greatest, so this gives the latest time.
			return sampleTimes[sampleTimes.length - 1];
		}
		return null;
	}
	
	/**
	 * Gets the data for the specified sample time.
	 * @param sampleTime
	 * @return a list of data points for the specified sample time, or an empty list if no data exists.
	 */
	public List<MetricDataPoint> getDataPointsForSampleTime(Long sampleTime)
	{
		List<MetricDataPoint> dataPoints = dataMap.get(sampleTime);
		// The read-only view is backed by the live list, so points added later for that time still
		// show up through it.
		return (dataPoints != null ? Collections.unmodifiableList(dataPoints) : Collections.<MetricDataPoint>emptyList());
	}
	
	public List<MetricDataPoint> getAllDataPoints()
	{
		List<MetricDataPoint> dataPoints = new ArrayList<MetricDataPoint>();
		// Points come out in ascending sample-time order, and in insertion order within each time.
		for(List<MetricDataPoint> pointsForTime : dataMap.values())
		{
			dataPoints.addAll(pointsForTime);
		}
		return Collections.unmodifiableList(dataPoints);
	}
	
	public void mergeData(MetricData other)
	{
		// Relies on MonitoredEntity.equals; only data for an equal entity can be combined.
		if(!entity.equals(other.getMonitoredEntity()))
		{
			throw new IllegalArgumentException("Attempt to merge MetricData from different entity [entity1=" + entity + ", entity2=" + other.getMonitoredEntity() + "]");
		}
		
		for(Map.Entry<Long,List<MetricDataPoint>> entry : other.dataMap.entrySet())
		{
			// Point lists are copied into this object's own lists, so other is left unchanged.
			// Points under a time already present are appended, and duplicates are kept.
			addDataPoints(entry.getKey(), entry.getValue());
		}
	}
}
