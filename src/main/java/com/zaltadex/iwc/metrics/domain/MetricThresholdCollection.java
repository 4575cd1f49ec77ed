/*
 * Holds at most one warning and one critical threshold, chosen from a list by alarm level or
 * passed in directly; either may be null.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;

import java.util.List;

/**
 * A collection of warning and critical metric thresholds.
 */
public class MetricThresholdCollection {

	private MetricThreshold warningThreshold;
	private MetricThreshold criticalThreshold;
	
	public MetricThresholdCollection(List<MetricThreshold> thresholds) {
		// A threshold without values is skipped, and so are other alarm levels; if several valued
		// thresholds share a level, the last one in the list wins.
		for (MetricThreshold t : thresholds) {
			if ((t.getAlarmLevel() == AlarmLevel.WARNING) && t.getHasValues()) {
				this.warningThreshold = t;
			} else if ((t.getAlarmLevel() == AlarmLevel.CRITICAL) && t.getHasValues()) {
				this.criticalThreshold = t;
			}
		}
	}
	
	public MetricThresholdCollection(MetricThreshold warningThreshold, MetricThreshold criticalThreshold) {
		this.warningThreshold = warningThreshold;
		this.criticalThreshold = criticalThreshold;
	}
	
	/**
	 * False when both levels are null, for example when the list held only thresholds without
	 * values.
	 */
	public boolean getThresholdsExist() {
		return this.warningThreshold != null || this.criticalThreshold != null;
	}

	public MetricThreshold getWarningThreshold() {
		return warningThreshold;
	}

	public MetricThreshold getCriticalThreshold() {
		return criticalThreshold;
	}
	
}
