/*
 * Immutable holder of one hourly baseline band: an hour value with its minimum and maximum, set
 * once through the constructor.
 */
package com.zaltadex.iwc.rest.common.domain.charts;

public class ChartBaselineDataDto {
	private final int hour;
	private final double min;
	private final double max;

	public ChartBaselineDataDto(int hour, double min, double max) {
		this.hour = hour;
		this.min = min;
		this.max = max;
	}

	public int getHour() {
		return hour;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}
}
