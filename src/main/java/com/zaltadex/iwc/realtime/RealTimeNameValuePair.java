package com.zaltadex.iwc.realtime;

/**
 * A column of a real-time result row: the column name and its text value.
 */
public class RealTimeNameValuePair {

	private final String name;
	/**
	 * The value can be replaced after creation; the name cannot.
	 */
	private String value;

	public RealTimeNameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Example: name SID and value 42 give "SID=42".
		return name + "=" + value;
	}
}
