package com.zaltadex.iwc.charts;

/**
 * <h4>ChartAxisPosition</h4>
 * The position of an axis on a chart.
 * Default is: Cartesian=bottom for domain, Cartesian=left for value.
 */
public enum ChartAxisPosition
{
	/**
	 * Position of the axis on a chart is on the top.
	 * Default for a secondary value axis on a Cartesian chart.
	 */
	TOP,

	/**
	 * Position of the axis on a chart is on the bottom.
	 * Default for the domain axis on a Cartesian chart.
	 */
	BOTTOM,

	/**
	 * Position of the axis on a chart is on the left.
	 * Default for the primary value axis on a Cartesian chart.
	 */
	LEFT,

	/**
	 * Position of the axis on a chart is on the right.
	 * Default for a secondary value axis on a Cartesian chart.
	 */
	RIGHT

}
