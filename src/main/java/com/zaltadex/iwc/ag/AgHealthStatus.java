/*
 * Defines the availability-group health levels, each with a numeric id and display text. Lookups
 * by id, by constant name or by display text return null when nothing matches.
 */
package com.zaltadex.iwc.ag;

public enum AgHealthStatus {
	NONE(-99, "None"),
	UNKNOWN(-1, "Unknown"),
	NOT_HEALTHY(0, "Not healthy"),
	PARTIALLY_HEALTHY(1, "Partially healthy"),
	HEALTHY(2, "Healthy");

	private final int id;
	private final String display;

	AgHealthStatus(int id, String display) {
		this.id = id;
		this.display = display;
	}

	public String getDisplayValue() {
		return display;
	}

	public int getId() {
		return id;
	}

	/**
	 * Orders statuses by id, so NONE (-99) sorts lowest, then UNKNOWN (-1), NOT_HEALTHY (0),
	 * PARTIALLY_HEALTHY (1) and HEALTHY (2); taking the minimum therefore gives the worst status.
	 */
	public static int compare(AgHealthStatus s1, AgHealthStatus s2) {
		return Integer.compare(s1.id, s2.id);
	}

	/**
	 * A null Integer gives null instead of being unboxed and throwing.
	 */
	public static AgHealthStatus fromInteger(Integer value) {
		if (null == value) {
			return null;
		}
		return fromInt(value);
	}

	public static AgHealthStatus fromInt(int id) {
		for (AgHealthStatus healthStatus : AgHealthStatus.values()) {
			if (healthStatus.getId()==id) {
				return healthStatus;
			}
		}
		return null;
	}

	public static AgHealthStatus fromString(String display) {
		for (AgHealthStatus healthStatus : AgHealthStatus.values()) {
			// toString is not overridden, so this matches the constant name, such as
			// "NOT_HEALTHY", not the display text "Not healthy".
			if (healthStatus.toString().equals(display)) {
				return healthStatus;
			}
		}
		return null;
	}

	public static AgHealthStatus fromDisplayValue(String displayValue) {
		for (AgHealthStatus healthStatus : AgHealthStatus.values()) {
			if (healthStatus.getDisplayValue().equals(displayValue)) {
				return healthStatus;
			}
		}
		return null;
	}
}
