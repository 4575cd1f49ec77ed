/*
 * Lists the dashboard alarm categories, each pairing a lookup key with a display label; fromString
 * resolves a key to its constant.
 */
package com.zaltadex.iwc.web.controller.main;

/**
 * Possible Alarm Types, each with a lookup string value and a display value.
 */
public enum AlarmType {
	DB_INSTANCES("dbInstances", "DB Instances"),
	AVAILABILITY_GROUPS("availabilityGroups", "AG"),
	WAIT_TIME("waitTime", "Wait Time"),
	QUERY("queryAdvice", "Query Advice"),
	TUNING("tuningAdvice", "Tuning Advice"),
	CPU("cpu", "CPU"),
	MEMORY("memory", "Memory"),
	DISK("disk", "Disk"),
	SESSIONS("sessions", "Sessions"),
	NETWORK("network", "Network");
	
	private final String stringValue;
	private final String displayValue;
	
	private AlarmType(String stringValue, String displayValue) {
		this.stringValue = stringValue;
		this.displayValue = displayValue;
	}
	
	public String getStringValue() {
		return stringValue;
	}
	
	public String getDisplayValue() {
		return displayValue;
	}
	
	/**
	 * Linear search over all constants that ignores case, so "CPU" and "cpu" both give CPU.
	 * Unknown input gives null, and so does null input, because equalsIgnoreCase(null) is false.
	 */
	public static AlarmType fromString(String possibleValue) {
		for (AlarmType type : AlarmType.values()) {
			if (type.stringValue.equalsIgnoreCase(possibleValue)) {
				return type;
			}
		}
		return null;
	}
}
