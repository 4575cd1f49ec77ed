/*
 * Mutable pair of minimum and maximum times in epoch milliseconds, either of which may be null.
 * The constructor is protected, so instances are made within this package or by subclasses.
 */
package com.zaltadex.idc.core.minmax;

import java.util.Date;

public class MinMaxDates {
	private Long minTime = null;
	private Long maxTime = null;
	
	protected MinMaxDates() {
	}
	
	public Long getMinTime() {
		return minTime;
	}

	public void setMinTime(Long minTime) {
		this.minTime = minTime;
	}

	public Long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(Long maxTime) {
		this.maxTime = maxTime;
		// Seeds the minimum when none is set, so a first single value gives min == max; for
		// example setMaxTime(500) on an empty object leaves both at 500.
		if (minTime == null) {
		  minTime = maxTime;
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb
		.append(getClass().getSimpleName())
		.append(" [")
		.append("minTime: ").append(this.minTime).append(", ")
		.append("maxTime: ").append(this.maxTime)
		.append("]");
		return sb.toString();
	}
	
	/**
	 * Same layout as toString, but renders each time as a java.util.Date in its default format,
	 * keeping null as null.
	 */
	public String toStringDates() {
		StringBuilder sb = new StringBuilder();
		sb
		.append(getClass().getSimpleName())
		.append(" [")
		.append("minTime: ").append(this.minTime == null ? null : new Date(this.minTime)).append(", ")
		.append("maxTime: ").append(this.maxTime == null ? null : new Date(this.maxTime))
		.append("]");
		return sb.toString();
	}

}
