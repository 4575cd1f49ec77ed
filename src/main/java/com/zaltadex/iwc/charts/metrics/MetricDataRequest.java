/*
 * Declares a metric data request class that has no fields or methods.
 */
package com.zaltadex.iwc.charts.metrics;

public class MetricDataRequest {
}
