/*
 * Names the ways a metric's values are summarised, each with a short code.
 */
package com.zaltadex.iwc.metrics.domain;

public enum MetricSummaryType {

	AVERAGE("avg"), MAXIMUM("max"), MINIMUM("min"), SUM("sum");
	
	private final String shortDesc;
	
	MetricSummaryType(String shortDesc) {
		this.shortDesc = shortDesc;
	}
	
	public String getShortDescription() {
		return shortDesc;
	}
	
	
	/**
	 * Matches codes case-insensitively, so "AVG" gives AVERAGE; an unknown or null code throws
	 * IllegalArgumentException.
	 */
	public static MetricSummaryType fromShortDescription(String shortDesc) {
		for (MetricSummaryType metricType : values()) {
			if (metricType.getShortDescription().equalsIgnoreCase(shortDesc)) {
				return metricType;
			}
		}
		throw new IllegalArgumentException("Invalid MetricSummaryType short description [" + shortDesc + "]");
	}
	
}
