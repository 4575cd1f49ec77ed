package com.zaltadex.iwc.charts;

import org.jfree.ui.RectangleEdge;

/**
 * <h4>ChartLegendPosition</h4>
 * The position of the legend on a chart. Default is right.
 */
public enum ChartLegendPosition
{
	/**
	 * The legend is above the plot.
	 */
	TOP(RectangleEdge.TOP),

	/**
	 * The legend is below the plot.
	 */
	BOTTOM(RectangleEdge.BOTTOM),

	/**
	 * The legend is left of the plot; the chart is widened by the legend's width.
	 */
	LEFT(RectangleEdge.LEFT),

	/**
	 * The legend is right of the plot; the chart is widened by the legend's width.
	 */
	RIGHT(RectangleEdge.RIGHT);

	private final RectangleEdge edge;

	/**
	 * Each constant holds the JFreeChart edge of the same name, so a new position needs a matching
	 * RectangleEdge.
	 */
	private ChartLegendPosition(RectangleEdge edge)
	{
		this.edge = edge;
	}

	/**
	 * @return the chart edge the legend is placed at
	 */
	public RectangleEdge getEdge()
	{
		return edge;
	}
}
