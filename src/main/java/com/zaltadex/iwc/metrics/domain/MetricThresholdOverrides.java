package com.zaltadex.iwc.metrics.domain;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * User defined overrides to metric thresholds.
 */
public class MetricThresholdOverrides {
	
	/**
	 * Key under which default (not entity specific) thresholds are stored for a metric.
	 */
	private static final Long DEFAULT_ENTITY_ID = -1L;
	
	/**
	 * [Metric Name Hash][Entity ID][List of Warning and Critical Thresholds]
	 */
	private Map<Long, Map<Long, List<MetricThreshold>>> overrideMap;

	/**
	 * The map is kept as given, not copied, so later changes to it show through here.
	 */
	public MetricThresholdOverrides(Map<Long, Map<Long, List<MetricThreshold>>> overrideMap) {
		this.overrideMap = overrideMap;
	}
	
	/**
	 * @return true if any override is stored for the metric
	 */
	public boolean getOverridesExist(Metric metric) {
		// True even when the stored thresholds are all empty.
		return this.overrideMap.containsKey(metric.getMetricName().getHash());
	}
	
	/**
	 * @return the overridden default thresholds, or the metric's own thresholds if there are none
	 */
	public MetricThresholdCollection getThresholdCollectionForMetric(Metric metric) {
		// An override stored for the default entity wins over the metric's built-in thresholds,
		// even if that override has no values.
		MetricThresholdCollection thresholds = getDefaultThresholdOverrides(metric);
		
		if (thresholds == null) {
			// default from metric
			thresholds = metric.getMetricsThresholdCollection();
		}
		
		return thresholds;
	}
	
	/**
	 * @return the globally overridden default thresholds
	 */
	public MetricThresholdCollection getDefaultThresholdOverrides(Metric metric) {   
		// Stays null when no default entry exists, so callers can tell "not overridden" from
		// "overridden with empty values".
		MetricThresholdCollection thresholds = null;
		
		Map<Long, List<MetricThreshold>> thresholdMap = this.overrideMap.get(metric.getMetricName().getHash());		
		if (thresholdMap != null) {
			// check for default value
			List<MetricThreshold> tl = thresholdMap.get(DEFAULT_ENTITY_ID);
			if (tl != null) {
				thresholds = new MetricThresholdCollection(tl);
			}
		}

		return thresholds;
	}

	/**
	 * @return true if the metric has entity specific threshold overrides defined
	 */
	public boolean getEntitySpecificThresholdOverridesExist(Metric metric) {
		boolean exists = false;
		
		Map<Long, List<MetricThreshold>> thresholdMap = this.overrideMap.get(metric.getMetricName().getHash());
		if (thresholdMap != null) {
			for (Long id : thresholdMap.keySet()) {
				// Any key other than the default entity counts, whatever its thresholds hold.
				if (!id.equals(DEFAULT_ENTITY_ID)) {
					exists = true;
					break;
				}
			}
		}
		
		return exists;
	}

	
	/**
	 * @return true if any threshold values (default or entity specific) have been applied
	 */
	public boolean getHasThresholdsPrescribed(Metric metric) {
		boolean thresholds = false;
		
		Map<Long, List<MetricThreshold>> thresholdMap = this.overrideMap.get(metric.getMetricName().getHash());
		if (thresholdMap != null) {
			Iterator<List<MetricThreshold>> iterator = thresholdMap.values().iterator();
			while (iterator.hasNext()) {
				List<MetricThreshold> thresholdList = iterator.next();
				for (MetricThreshold mt : thresholdList) {
					if (mt.getHasValues()) {
						thresholds = true;
						// This break leaves only the inner loop. The outer loop keeps running, but
						// the result stays true.
						break;
					}
				}
			}
		}
		
		return thresholds;
	}
	
}
