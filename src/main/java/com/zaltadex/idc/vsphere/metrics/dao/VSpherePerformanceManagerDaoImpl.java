/*
 * Reads vSphere performance-manager data: the counter catalogue, the historical intervals, an
 * entity's refresh rate, its available metric ids and one round of sample values. Each public
 * method follows the same pattern. It opens a connection with the inherited getConnection and
 * makes its calls through that connection's service instance. It turns any exception into the
 * inherited data access exception and closes the connection in a finally block. No state is kept
 * between calls, so the methods can be called in any order.
 */
package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.idc.vsphere.dao.AbstractVSphereDao;
import com.zaltadex.idc.vsphere.datasource.VSphereConnection;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfInterval;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.PerfQuerySpec;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of the {@link VSpherePerformanceManagerDao} interface.
 */
public class VSpherePerformanceManagerDaoImpl extends AbstractVSphereDao implements VSpherePerformanceManagerDao {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Long> getPerformanceCounterMap() {
		// Maps a dotted name built from the group key, name key and rollup type to the counter's
		// numeric key. For example, group cpu, name usage and a rollup that prints as average give
		// cpu.usage.average.
		Map<String, Long> performanceCounterMap = new HashMap<>();

		// Declared outside the try so the finally block can close it; it is still null there if
		// getConnection itself failed.
		VSphereConnection c = null;
		try {
			c = getConnection();

			PerfCounterInfo[] perfCounterInfo = c.getServiceInstance().getPerformanceManager().getPerfCounter();
			for (int i = 0; i < perfCounterInfo.length; i++) {
				Long performanceCounterId = Long.valueOf(perfCounterInfo[i].getKey());

				String performanceCounterKey = perfCounterInfo[i].getGroupInfo().getKey()
						+ "." + perfCounterInfo[i].getNameInfo().getKey() + "."
						+ perfCounterInfo[i].getRollupType();
				// HashMap.put overwrites, so if two counters build the same dotted name, the one
				// later in the array wins.
				performanceCounterMap.put(performanceCounterKey, performanceCounterId);
			}
		} catch (Exception e) {
			// Any failure, including one thrown part way through the loop, discards the partly
			// filled map and surfaces only as the wrapped exception.
			throw buildDataAccessException("Exception occurred executing getPerfCounter", e);
		} finally {
			// Runs on both success and failure, so every connection opened here is handed back.
			closeConnection(c);
		}

		return performanceCounterMap;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PerfInterval[] getHistoricIntervals() {
		VSphereConnection c = null;

		try {
			c = getConnection();

			// The interval array is returned exactly as the performance manager gives it, with no
			// filtering or sorting.
			return c.getServiceInstance().getPerformanceManager().getHistoricalInterval();
		} catch (Exception e) {
			throw buildDataAccessException("Exception occurred retrieving performance metric ids", e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getRefreshRate(VSphereEntity entity, Integer defaultRate) {
		VSphereConnection c = null;

		try {
			c = getConnection();

			// Asks the server what kinds of statistics it offers for this one entity, addressed
			// through the performance manager's managed object reference.
			PerfProviderSummary pSum = c.getServiceInstance().getServerConnection().getVimService().queryPerfProviderSummary(
					c.getServiceInstance().getPerformanceManager().getMOR(), entity.getManagedObjectReference());
			
			// The cases are checked in order. Current data wins and uses the server's refresh
			// rate. Summary-only data falls back to defaultRate, so a rate of 300 passed in is
			// returned as 300. Anything else is logged at debug level.
			if (pSum.isCurrentSupported()) {
				return pSum.getRefreshRate();
			} else if (pSum.isSummarySupported()) {
				// If current data is not supported, use the default rate provided as long as it's not null
				if (defaultRate != null) {
					return defaultRate;
				}
				logger.debug("Could not determine sampling rate for {} [{}] because neither realtime data is not supported and no historical intervals exist",
						entity.getEntityType(), entity.getName());
			} else {
				logger.debug("Could not determine sampling rate for {} [{}] because neither current or summary data is available",
						entity.getEntityType(), entity.getName());
			}
		} catch (Exception e) {
			throw buildDataAccessException("Exception occurred retrieving or interrogating PerfProviderSummary", e);
		} finally {
			closeConnection(c);
		}

		// Reached when neither branch returned a rate, so callers must handle null rather than
		// expect an exception.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PerfMetricId[] getPerformanceMetricIds(VSphereEntity entity, Integer intervalId) {
		VSphereConnection c = null;

		try {
			c = getConnection();

			// The two nulls leave the start and end times open, so only intervalId narrows which
			// metric ids are listed.
			return c.getServiceInstance().getServerConnection().getVimService().queryAvailablePerfMetric(
					c.getServiceInstance().getPerformanceManager().getMOR(), entity.getManagedObjectReference(), null, null, intervalId);
		} catch (Exception e) {
			throw buildDataAccessException("Exception occurred retrieving performance metric ids", e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PerfEntityMetricBase queryPerformanceMetrics(VSphereEntity entity, PerfQuerySpec spec) {
		VSphereConnection c = null;
		try {
			c = getConnection();
			// The single spec is wrapped in a one-element array, and only the first result is
			// returned. A null or empty result becomes null.
			PerfEntityMetricBase[] perfResults = c.getServiceInstance().getPerformanceManager().queryPerf(new PerfQuerySpec [] { spec });
			return (perfResults != null && perfResults.length > 0 ? perfResults[0] : null);
		} catch (Exception e) {
			// The message names the entity type, the entity name and a readable rendering of the
			// spec, so a failed query can be traced to its inputs.
			throw buildDataAccessException("Exception occurred while querying performance counters for " + entity.getEntityType() +
					" [" + entity.getName() + "] using " + querySpecToString(spec), e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * Renders the entity's reference value, start and end times as Date text or the word null, the
	 * interval id and maxSample in one bracketed line. It reads spec.getEntity() without a null
	 * check, so the spec must carry an entity.
	 */
	private String querySpecToString(PerfQuerySpec spec) {
		StringBuffer buf = new StringBuffer("PerfQuerySpec [");
		buf.append("mor=").append(spec.getEntity().getVal());
		buf.append(",startTime=");
		if (spec.getStartTime() != null) {
			buf.append(new Date(spec.getStartTime().getTimeInMillis()));
		} else {
			buf.append("null");
		}
		buf.append(",endTime=");
		if (spec.getEndTime() != null) {
			buf.append(new Date(spec.getEndTime().getTimeInMillis()));
		} else {
			buf.append("null");
		}
		buf.append(",intervalId=").append(spec.getIntervalId());
		buf.append(",maxSample=").append(spec.getMaxSample());
		buf.append("]");

		return buf.toString();
	}
}
