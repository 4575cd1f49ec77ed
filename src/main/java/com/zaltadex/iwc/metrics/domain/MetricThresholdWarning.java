/*
 * Warning-level threshold: the alarm level is always WARNING and only the upper and lower bounds
 * are supplied, either of which may be null.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;

import java.io.Serializable;

/**
 * Metric Threshold for Warning Alarm Level.
 */
public class MetricThresholdWarning extends MetricThreshold implements Serializable {

	private static final long serialVersionUID = 453146948443639932L;
	
	public MetricThresholdWarning() {
		this(null, null);
	}
	
	public MetricThresholdWarning(Long upper, Long lower) {
		super(AlarmLevel.WARNING, upper, lower);
	}

	
}
