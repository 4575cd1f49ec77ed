/*
 * Declares a public class in the chart cache package with no members.
 */
package com.zaltadex.iwc.charts.cache;

public class PersistedChartCache {
}
