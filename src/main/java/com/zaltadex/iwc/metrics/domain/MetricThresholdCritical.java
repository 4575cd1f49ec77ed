/*
 * Critical-level threshold: the alarm level is always CRITICAL and only the upper and lower bounds
 * are supplied, either of which may be null.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;

import java.io.Serializable;

/**
 * Metric Threshold for Critical Alarm Level.
 */
public class MetricThresholdCritical extends MetricThreshold implements Serializable {

	private static final long serialVersionUID = -4921654053046404475L;
	
	public MetricThresholdCritical() {
		this(null, null);
	}
	
	public MetricThresholdCritical(Long upper, Long lower) {
		super(AlarmLevel.CRITICAL, upper, lower);
	}
	
}
