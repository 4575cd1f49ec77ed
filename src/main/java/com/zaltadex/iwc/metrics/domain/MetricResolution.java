/*
 * Enumerates data resolutions, each with a numeric id, a code string, two display labels and a
 * bucket length in seconds. Lookups by id or by code fall back to UNKNOWN.
 * validateTenMinuteResolution adjusts a ten-minute request to fit the queried time range.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.idc.util.UpgradeUtils;

import java.io.Serializable;
import java.util.Arrays;

public enum MetricResolution implements Serializable {
	
	/**
	 * Ids do not follow declaration order: TEN_MINUTE is 3 while HOURLY is 1. UNKNOWN and DETAIL
	 * have no bucket length, so getResolutionTimeInSeconds returns null for them.
	 */
	UNKNOWN(-1, "UNKNOWN", "Unknown", "Auto", null),
	DETAIL(0, "DETAIL", "Detail", "As Collected", null),
	TEN_MINUTE(3, "TEN_MINUTE", "Ten minute", "Ten Minute Summary", 600),
	HOURLY(1, "HOURLY", "Hourly", "Hourly Summary", 3600),
	DAILY(2, "DAILY", "Daily", "Daily Summary", 86400);
	
	private final int id;
	private final String strValue;
	private final String displayValue;
	private final String displayValueForReports;
	private final Integer seconds;
	
	MetricResolution(int id, String strValue, String displayValue, String displayValueForReports, Integer seconds) {
		this.id = id;
		this.strValue = strValue;
		this.displayValue = displayValue;
		this.displayValueForReports = displayValueForReports;
		this.seconds = seconds;
	}
	
	public int toInt() {
		return this.id;
	}
	
	public int getInt() {
		return this.id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public static MetricResolution fromInt(int id) {
        return Arrays.stream(MetricResolution.values()).filter(s -> s.id==id).findFirst().orElse(UNKNOWN);
	}
	
	@Override
	public String toString() {
		return this.strValue;
	}
	
	public String getString() {
		return this.toString();
	}
	
	public String getDisplayString() {
		return this.displayValue;
	}

	public String getDisplayStringForReporting() {
		return this.displayValueForReports;
	}

	public Integer getResolutionTimeInSeconds() {
		return this.seconds;
	}
	
	public static MetricResolution fromString(String str) {
        // Case-insensitive. An unmatched or null code yields UNKNOWN, because equalsIgnoreCase
        // returns false for null.
        return Arrays.stream(MetricResolution.values()).filter(s -> s.strValue.equalsIgnoreCase(str)).findFirst().orElse(UNKNOWN);
	}
	
	public static MetricResolution[] getResolutions() {
		return new MetricResolution[] { 
				UNKNOWN, DETAIL, TEN_MINUTE, HOURLY, DAILY 
		};
	}
	
	/**
	 * Other resolutions pass through unchanged. For example, 3,600,000 ms (one hour) or two days
	 * become HOURLY, while 7,200,000 ms stays TEN_MINUTE. Either result is then passed to
	 * UpgradeUtils together with the start time.
	 */
	public static MetricResolution validateTenMinuteResolution(MetricResolution metricResolution, long startTimeInMs, long endTimeInMs) {
		if (metricResolution == TEN_MINUTE) {
			long duration = endTimeInMs - startTimeInMs;
			MetricResolution mr = TEN_MINUTE;
			// Ten minute resolution only for ranges longer than an hour and up to a day
			if(duration <= 3600000L || duration > 86400000L) mr = HOURLY;
			return UpgradeUtils.validateTenMinuteResolution(mr, startTimeInMs);
		}
		return metricResolution;
	}
	
}
