/*
 * Immutable summary of a chart baseline: low and high percentile numbers, an overall value minimum
 * and maximum, and a list of per-hour ChartBaselineDataDto bands.
 */
package com.zaltadex.iwc.rest.common.domain.charts;

import java.util.List;

public class ChartBaselineDto {
	private final int percentileLow;
	private final int percentileHigh;
	private final double valueMin;
	private final double valueMax;
	private final List<ChartBaselineDataDto> data;

	public ChartBaselineDto(int percentileLow, int percentileHigh, double valueMin, double valueMax,
			List<ChartBaselineDataDto> data) {
		this.percentileLow = percentileLow;
		this.percentileHigh = percentileHigh;
		this.valueMin = valueMin;
		this.valueMax = valueMax;
		// The list reference is stored as given, so later changes the caller makes through it show
		// through getData.
		this.data = data;
	}

	public int getPercentileLow() {
		return percentileLow;
	}

	public int getPercentileHigh() {
		return percentileHigh;
	}

	public double getValueMin() {
		return valueMin;
	}

	public double getValueMax() {
		return valueMax;
	}

	public List<ChartBaselineDataDto> getData() {
		return data;
	}

}
