package org.jfree.chart.renderer.xy;

import java.awt.Paint;

import org.jfree.chart.LegendItem;

/**
 * An area renderer that fills each series with its fill paint, and shows that paint in the legend
 * as well.
 */
public class IgniteXYAreaRenderer extends XYAreaRenderer {

	private static final long serialVersionUID = 1L;

	public IgniteXYAreaRenderer() {
		super(AREA);
	}

	/**
	 * The area is drawn with the series fill paint; the plain area renderer would use it only for
	 * gradient paints.
	 */
	@Override
	public Paint getItemPaint(int row, int column) {
		return lookupSeriesFillPaint(row);
	}

	@Override
	public LegendItem getLegendItem(int datasetIndex, int series) {
		LegendItem item = super.getLegendItem(datasetIndex, series);
		// The legend fill and line both take the series fill paint, so the legend shows the same
		// colour that getItemPaint uses for the area.
		if (item != null) {
			Paint fillPaint = lookupSeriesFillPaint(series);
			item.setFillPaint(fillPaint);
			item.setLinePaint(fillPaint);
		}
		return item;
	}
}
