/*
 * Each constant links a string id to the MetricsQueryType that runs it, a label and a description
 * for display, and an optional expression applied to the query result. fromId resolves a stored id
 * back to a constant. Only four of the six constants are offered to users.
 */
package com.zaltadex.iwc.metrics.custom;

import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;

/**
 * This enum maps a CustomMetric QueryType to the MetricsQueryType it uses.
 *
 */
public enum CustomMetricQueryType {
	SINGLE_VALUE(1, MetricsQueryType.SINGLE_VALUE, "Single Value", "Result is an integer value returned by the query.", null),
	/**
	 * DELTA and DELTA_RATE share DELTA_CALCULATION and differ only in their expression: the raw
	 * difference, or the difference divided by the seconds between runs.
	 */
	DELTA(4, MetricsQueryType.DELTA_CALCULATION, "Delta", "Result is the difference between two executions of the query (result must be positive).", "args[0]"),
	DELTA_RATE(3, MetricsQueryType.DELTA_CALCULATION, "Rate", "Result is a 'per second' value equal to the difference between 2 execs of the query, divided by the time between them (result must be positive).", "args[0].divide(TIME_DELTA_SECONDS, BigDecimal.ROUND_HALF_DOWN)"),
	TIMED_QUERY(2, MetricsQueryType.TIMED, "Timed Query", "Result is the time in milliseconds it takes to run the query.", null),
	SINGLE_VALUE_DYNAMIC_SQL(5, MetricsQueryType.SINGLE_VALUE_DYNAMIC_SQL, "Single Value using Dynamic SQL", "Result is the value returned by the query.", null),
	WAIT_TIME(6, MetricsQueryType.WAIT_TIME, "Wait Time value using the java current time minus the frequency", "Result is the wait time value returned by the query.", null);

	
	private final String id;
	private final MetricsQueryType queryType;
	private final String displayName;
	private final String description;
	private final String janinoExpression;
	
	private CustomMetricQueryType(int id, MetricsQueryType type, String display, String desc, String expression) {
		// The int id is stored as a string so fromId can match text ids; ids do not follow
		// declaration order, so fromId("3") returns DELTA_RATE.
		this.id = String.valueOf(id);
		this.queryType = type;
		this.displayName = display;
		this.description = desc;
		this.janinoExpression = expression;
	}
	
	public String getId() {
		return id;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getQueryClassName() {
		return queryType.getQueryClassName();
	}
	
	public String getJaninoExpression() {
		return janinoExpression;
	}
	
	/**
	 * True only for DELTA and DELTA_RATE, the two constants declared with a non-null expression.
	 */
	public boolean requiresExpression() {
		return this.janinoExpression != null;
	}
	
	public boolean isDeltaQueryType() {
		return this == DELTA_RATE || this == DELTA;
	}
	
	public static CustomMetricQueryType[] getTypesAvailableToUser() {
		// A new array is built on each call; SINGLE_VALUE_DYNAMIC_SQL and WAIT_TIME are left out.
		return new CustomMetricQueryType[]{SINGLE_VALUE, DELTA,DELTA_RATE, TIMED_QUERY};
	}
	
	public static CustomMetricQueryType fromId(String id) {
		for(CustomMetricQueryType customMetricType : CustomMetricQueryType.values()) {
			if(customMetricType.getId().equals(id)) {
				return customMetricType;
			}
		}
		// An unknown or null id falls through the loop and yields null, so callers must check the
		// result.
		return null;
	}
	
}
