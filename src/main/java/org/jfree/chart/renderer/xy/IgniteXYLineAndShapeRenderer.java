package org.jfree.chart.renderer.xy;

import java.awt.Shape;

import org.jfree.chart.LegendItem;

/**
 * A line and shape renderer whose legend items always show the given legend shape, filled with
 * the series colour, whether or not the series draws shapes, so every legend of a chart looks
 * alike.
 */
public class IgniteXYLineAndShapeRenderer extends XYLineAndShapeRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * @param lines whether lines are drawn
	 * @param shapes whether shapes are drawn at the data points
	 * @param legendShape the shape shown in the legend; null keeps the series shapes
	 */
	public IgniteXYLineAndShapeRenderer(boolean lines, boolean shapes, Shape legendShape) {
		super(lines, shapes);
		// A null shape leaves the base legend shape as the superclass set it, and getLegendItem
		// then returns items unchanged.
		if (legendShape != null) {
			setBaseLegendShape(legendShape);
		}
	}

	@Override
	public LegendItem getLegendItem(int datasetIndex, int series) {
		LegendItem item = super.getLegendItem(datasetIndex, series);
		// Without a base legend shape the item is left exactly as the superclass built it.
		if (item != null && getBaseLegendShape() != null) {
			item.setShape(getBaseLegendShape());
			item.setShapeVisible(true);
			// The shape is filled with the series paint, the line colour, rather than the fill
			// paint.
			item.setFillPaint(lookupSeriesPaint(series));
		}
		return item;
	}
}
