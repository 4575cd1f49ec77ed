/*
 * Maps each custom metric kind to a fixed integer id and back; fromId throws
 * IllegalArgumentException for any id other than 0 or 1.
 */
package com.zaltadex.iwc.metrics.custom;

public enum CustomMetricType {
	CUSTOM_QUERY(0),
	WAIT_TIME(1);
	
	private final int id;
	
	CustomMetricType(int id) {
		this.id = id;
	}

	public int getId() { return id; }

	public static CustomMetricType fromId(int id) {
		switch (id) {
			case 0:
				return CUSTOM_QUERY;
			case 1:
				return WAIT_TIME;
			default:
				throw new IllegalArgumentException("Invalid CustomMetricType ID [" + id + "]");
		}
	}
}
