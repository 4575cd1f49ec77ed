package com.zaltadex.idc.vsphere.metrics.domain;

import com.zaltadex.idc.metrics.domain.MetricCollectionProperties;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Data passed to an agent for it to understand what to collect
 */
public class VSphereMetricCollectionProperties implements MetricCollectionProperties {
	private VSphereEntity entity;
	private Calendar lastSampleCalendar;
	private PerfQuerySpec querySpec;
	private long collectionFrequency;
	/**
	 * Clock offset is taken from every sample time before it is stored, so query times follow the
	 * server's clock. With an offset of 2000 ms, a sample ending at t is stored as t-2000.
	 */
	private long clockOffset;

	/**
	 * Constructs the collection properties object for a collection task. The last
	 * sample time is initialized to the current time adjusted by the clock offset.
	 *
	 * @param entity the entity to collect from
	 * @param perfCounterIds the performance metric ids to query
	 * @param collectionFrequency the collection frequency
	 * @param samplingInterval the interval id used in the query spec
	 * @param clockOffset the offset subtracted from sample times
	 */
	public VSphereMetricCollectionProperties(
			VSphereEntity entity, PerfMetricId[] perfCounterIds, long collectionFrequency, Integer samplingInterval,
			long clockOffset)
	{
		this.entity = entity;
		this.collectionFrequency = collectionFrequency;
		this.clockOffset = clockOffset;
		buildQuerySpec(perfCounterIds, samplingInterval);

		lastSampleCalendar = new GregorianCalendar();
		setLastSampleTime(lastSampleCalendar.getTimeInMillis());
	}

	public VSphereEntity getEntity() {
		return entity;
	}

	public long getCollectionFrequency() {
		return collectionFrequency;
	}

	public void setLastSampleTime(long lastSampleEndTime) {
		// The calendar is reused and also handed out in the query spec, so this changes the start
		// time of any spec already returned.
		lastSampleCalendar.setTimeInMillis(lastSampleEndTime - clockOffset);
	}

	private void buildQuerySpec(PerfMetricId[] perfCounterIds, Integer samplingInterval) {
		querySpec = new PerfQuerySpec();
		querySpec.setEntity(entity.getManagedObjectReference());
		querySpec.setFormat("csv");
		querySpec.setMetricId(perfCounterIds);
		querySpec.setIntervalId(samplingInterval);
	}

	/**
	 * Before returning the pre-generated query spec, sets its start time to one
	 * second after the last sample time (the end time is left unset).
	 *
	 * @return the query spec
	 */
	public PerfQuerySpec getPerfQuerySpec() {
		// Each call moves the start time forward by one second, so calling twice without a new
		// sample time moves it two seconds. For example, last sample 10:00:00 gives a start of
		// 10:00:01.
		lastSampleCalendar.add(Calendar.SECOND, 1);
		querySpec.setStartTime(lastSampleCalendar);

		return querySpec;
	}
}
