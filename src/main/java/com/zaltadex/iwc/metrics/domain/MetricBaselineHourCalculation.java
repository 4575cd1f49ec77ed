/*
 * Three constants with no fields or methods, used to pick a baseline hour calculation mode.
 */
package com.zaltadex.iwc.metrics.domain;

public enum MetricBaselineHourCalculation
{
	ALL_DAYS,
	WEEK_DAYS_ONLY,
	SAME_DAY_OF_WEEK
}
